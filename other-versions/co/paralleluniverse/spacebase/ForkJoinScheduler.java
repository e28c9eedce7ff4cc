/*
 * Runs scheduler jobs on a ForkJoinPool that must be in async mode. Each job is wrapped in a pool
 * task that installs an InitialForkJoinTaskExecutor and runs the job. That executor stores the
 * operation descriptors the job submits, and when computed it forks one NodeForkJoinTaskExecutor
 * per descriptor as a counted-completer child, so job.done runs from its completion callback.
 * Submissions from outside the pool first pass through back-pressure, which sleeps while pending
 * jobs or lock contention are above the configured limits. Node executors that park on a heavily
 * queued exclusive lock record it in a shared map, and entries leave it once the queue shortens.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.spacebase.monitoring.ForkJoinPoolMonitor;
import co.paralleluniverse.spacebase.monitoring.JMXForkJoinPoolMonitor;
import co.paralleluniverse.spacebase.monitoring.MetricsForkJoinPoolMonitor;
import co.paralleluniverse.spacebase.store.memory.sync.BlockableCountedCompleter;
import co.paralleluniverse.spacebase.store.memory.sync.BlockableForkJoinTask;
import co.paralleluniverse.spacebase.store.memory.sync.BlockableRecursiveAction;
import co.paralleluniverse.spacebase.store.memory.sync.ForkJoinLockSupport;
import co.paralleluniverse.spacebase.store.memory.sync.ForkJoinReadWriteLock;
import co.paralleluniverse.spacebase.store.memory.sync.ThreadedBag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jsr166e.ConcurrentHashMapV8;
import jsr166e.ForkJoinPool;
import jsr166e.ForkJoinTask;

class ForkJoinScheduler<R, Txn> extends ConcurrentScheduler<R, Txn> {
    /**
     * Spin rounds that spinAwait allows before it yields.
     */
    private static final int SPIN_CYCLES = 5;
    private final String name;
    private final ForkJoinPoolMonitor monitor;
    private final ForkJoinPool fjPool;
    /**
     * Limit on pending jobs for back-pressure; zero or negative turns this kind of throttling off.
     */
    private final int queueBackpressure;
    /**
     * Limit on an exclusive lock's queue length; zero or negative turns contention throttling off
     * and leaves highContentionLocks null.
     */
    private final int contentionBackpressure;
    /**
     * Exclusive locks whose queue length reached contentionBackpressure, each mapped to the length
     * seen when it was added; every use in this class is guarded by contentionBackpressure > 0,
     * since the map is null otherwise.
     */
    private final Map<ForkJoinReadWriteLock, Integer> highContentionLocks;

    public ForkJoinScheduler(ConcurrentStore<R, Txn> store, SpaceBaseBuilder builder) {
        super(store, builder);
        // The constructor rejects any setup without deferred locking.
        if (!DEFERRED_LOCKING)
            throw new AssertionError("Must use deferred locking with the parallel scheduler");
        name = store.getSpaceBaseName();
        // The builder's executor must be a jsr166e ForkJoinPool; any other executor throws
        // ClassCastException here.
        fjPool = (ForkJoinPool) builder.getExecutor();
        if (!fjPool.getAsyncMode())
            throw new IllegalArgumentException("ForkJoinPool used by SpaceBase must be in asyncMode");

        queueBackpressure = builder.getQueueBackpressure();
        contentionBackpressure = builder.getContentionBackpressure();
        this.highContentionLocks = contentionBackpressure > 0 ? new ConcurrentHashMapV8<ForkJoinReadWriteLock, Integer>() : null;

        monitor = makeMonitor(store.getSpaceBaseName(), builder);
    }

    private ForkJoinPoolMonitor makeMonitor(String name, SpaceBaseBuilder builder) {
        if (builder.getMonitoringType() == SpaceBaseBuilder.MonitorType.METRICS)
            return new MetricsForkJoinPoolMonitor(name, this.fjPool, highContentionLocks);
        else
            return new JMXForkJoinPoolMonitor(name, this.fjPool, highContentionLocks);
    }

    @Override
    void unregisterMBeans() {
        if (monitor instanceof JMXForkJoinPoolMonitor)
            ((JMXForkJoinPoolMonitor) monitor).unregisterMBean();
        super.unregisterMBeans();
    }

    @Override
    protected boolean isCompatibleJoinScheduler(Scheduler scheduler) {
        return scheduler instanceof ForkJoinScheduler;
    }

    @Override
    public Collection<Object> createCollection() {
        return new ThreadedBag<Object>();
    }

    @Override
    int getQueueLength() {
        return this.fjPool.getQueuedSubmissionCount();
    }

    @Override
    void awaitIdle() throws InterruptedException {
        // Polls every 100 ms until the pool is quiescent and no jobs are counted as pending.
        while (!fjPool.isQuiescent() || this.pendingCount.get() > 0)
            Thread.sleep(100);

        assert pendingCount.get() == 0 : "pending: " + pendingCount.get() + " jobs: " + pendingSyncs + " propagates: " + pendingPropagates;
    }

    @Override
    void awaitDone(long timeout) throws InterruptedException {
        fjPool.shutdown();
        fjPool.awaitTermination(timeout, TimeUnit.MILLISECONDS);
    }

    //<editor-fold desc="TaskAux">
    /////////// TaskAux ///////////////////////////////////
    ////// Execution point and spin management ///////////
    private final TaskAux myTaskAux = new TaskAux() {
        @Override
        public boolean reachedExecutionPoint(int label) {
            // Each TaskAux method assumes the calling thread is running a BlockableForkJoinTask
            // and works on that task.
            BlockableForkJoinTask current = BlockableForkJoinTask.getCurrent();
            return current.reachedExecutionPoint(label);
        }

        @Override
        public void resetExecutionPoint(int label) {
            BlockableForkJoinTask current = BlockableForkJoinTask.getCurrent();
            current.resetExecutionPoint(label);
        }

        @Override
        public int getExecutionPoint() {
            BlockableForkJoinTask current = BlockableForkJoinTask.getCurrent();
            return current.getExecutionPoint();
        }

        @Override
        @SuppressWarnings("empty-statement")
        public void spinAwait(int iteration) {
            BlockableForkJoinTask current = BlockableForkJoinTask.getCurrent();
            // Once the task has parked, the count is pushed past SPIN_CYCLES. Example: iteration 0
            // with no parks stays 0, so it spins; with two parks it becomes 0 + 2 + 5 = 7, so it
            // yields at once.
            iteration += current.getParkCount() + (current.getParkCount() > 0 ? SPIN_CYCLES : 0);
            if (iteration >= SPIN_CYCLES) // spin multiple times before yielding
                ForkJoinLockSupport.yield();
        }

        @Override
        public long getSpinCycles() {
            BlockableForkJoinTask current = BlockableForkJoinTask.getCurrent();
            return current.getParkCount();
        }

        @Override
        public long getSpinTime() {
            BlockableForkJoinTask current = BlockableForkJoinTask.getCurrent();
            if (current.getParkCount() == 0)
                return 0;
            // Nanoseconds since the task last parked, measured on the monitor's clock; 0 if it
            // never parked.
            return ForkJoinScheduler.this.getMonitor().nanoTime() - current.getParkTimestamp();
        }
    };
    //</editor-fold>

    //<editor-fold desc="TaskExecutor">
    /////////// TaskExecutor ///////////////////////////////
    ///////////////////////////////////////////////////////
    @Override
    public void execute(final Scheduler.Job<R> baseJob) {
        // The base class's handling of the job runs on the calling thread before the job is
        // queued.
        super.execute(baseJob);
        final Job<R, Txn> job = (Job<R, Txn>) baseJob;
        execute(new Runnable() {
            @Override
            public void run() {
                // The executor is installed on the pool thread right before the job runs, so
                // job.run finds it there.
                job.setInitialExecutor(new InitialForkJoinTaskExecutor<R, Txn>(job));
                job.run();
            }
        });
    }

    private void execute(final Runnable runnable) {
        execute(new BlockableRecursiveAction() {
            @Override
            protected void compute() {
                try {
                    runnable.run();
                } catch (ForkJoinLockSupport.Park park) {
                    throw park;
                } catch (Throwable t) {
                    uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
                }
            }
        });
    }

    private void execute(BlockableForkJoinTask<?> action) {
        // A pool worker forks straight onto its own queue with no throttling, so only submissions
        // from outside the pool can be made to sleep.
        if (ForkJoinTask.inForkJoinPool())
            action.fork();
        else {
            applyBackpressure();
            fjPool.execute(action);
        }
    }

    private void applyBackpressure() {
        // Throttling happens only when queueBackpressure or contentionBackpressure is positive.
        if (queueBackpressure <= 0 && contentionBackpressure <= 0)
            return;

        try {
            // Stage one sleeps 5 ms per poll while above ten times a limit. Example: with
            // queueBackpressure 100, it waits while more than 1000 jobs are pending, then stage
            // two waits in 1 ms steps until 100 or fewer remain. An interrupt ends both stages, and
            // the thread stays interrupted.
            while (!Thread.currentThread().isInterrupted()
                    && (queueBackpressure > 0 && pendingCount.get() > 10 * queueBackpressure
                    || contentionBackpressure > 0 && maxContention() > contentionBackpressure * 10)) {
                Thread.sleep(5);
                // Each pass drops locks whose queue fell below the limit, so the contention
                // condition can clear while the thread waits.
                cleanupHighContentionLocks();
            }
            while (!Thread.currentThread().isInterrupted()
                    && (queueBackpressure > 0 && pendingCount.get() > queueBackpressure
                    || contentionBackpressure > 0 && !highContentionLocks.isEmpty())) {
                Thread.sleep(1);
                cleanupHighContentionLocks();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so the caller still sees the
            // interrupt.
            Thread.currentThread().interrupt();
        }
    }

    private int maxContention() {
        // Largest queue length in the map, or 0 if it is empty; the values are lengths recorded by
        // parked, not current lengths.
        int max = 0;
        for (int value : highContentionLocks.values()) {
            if (value > max)
                max = value;
        }
        return max;
    }

    private void cleanupHighContentionLocks() {
        if (contentionBackpressure <= 0)
            return;
        // Removal goes through the keySet iterator of the concurrent map, so other threads can add
        // or remove entries during the sweep.
        final Iterator<ForkJoinReadWriteLock> it = highContentionLocks.keySet().iterator();
        while (it.hasNext()) {
            final ForkJoinReadWriteLock lock = it.next();
            final int queueLength = lock.queueLength();
            if (queueLength < contentionBackpressure)
                it.remove();
        }
    }
    
    ///////////////////////////////////////////////////////
    abstract class ForkJoinTaskExecutor<R, Txn> extends BlockableCountedCompleter<Void>
            implements TaskExecutor<R, Txn> {
        
        /**
         * The job is shared by the initial executor and all of its node children.
         */
        final Job<R, Txn> job;
        /**
         * The task run by this executor; compute swaps in a new one whenever the executor runs on
         * a different thread.
         */
        ConcurrentSchedulerTask<R, Txn> task;
        /**
         * Thread that last ran compute. The copy constructor sets it to the forking thread, so a
         * child computed on that same thread keeps the task made in its constructor.
         */
        private Thread thread;

        public ForkJoinTaskExecutor(Job<R, Txn> job) {
            this.job = job;
        }

        public ForkJoinTaskExecutor(ForkJoinTaskExecutor<R, Txn> other) {
            super(other);
            this.job = other.job;
            this.thread = Thread.currentThread();
        }

        /**
         * Keeps the kind of the old task: a JoinTask gets a new JoinTask, which casts job to
         * JoinJob; anything else gets a plain ConcurrentSchedulerTask.
         */
        final ConcurrentSchedulerTask<R, Txn> newTask(ConcurrentSchedulerTask<R, Txn> oldTask) {
            if (oldTask instanceof JoinTask)
                return new JoinTask<R, Txn>((JoinJob<R, Txn>) job, this);
            else
                return new ConcurrentSchedulerTask<R, Txn>(job, this);
        }

        @Override
        protected boolean exec() {
            try {
                // A throwable is reported to the handler and then rethrown, so the completion
                // machinery still sees the failure.
                return super.exec();
            } catch (Throwable t) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
                throw t;
            }
        }

        @Override
        public void compute() {
            final Thread currentThread = Thread.currentThread();
            if (thread != currentThread) {
                task = newTask(task); // each new thread gets a new task instance
                thread = currentThread;
                task.record(1, "ForkJoinTaskExecutor", "compute", "Started new task on thread %s", currentThread);
            }
        }

        @Override
        public void submitTasks(ConcurrentSchedulerTask<R, Txn> task, Collection<? extends OpDescriptor<R>> ods) {
            // One pending slot per descriptor is set before any child is forked, so no child can
            // find the count already used up.
            this.setPendingCount(ods.size());
            // Forks when on a pool worker, and otherwise hands the child to fjPool.execute
            // directly, without back-pressure.
            final boolean fjThread = ForkJoinTask.inForkJoinPool();
            int count = 0;
            assert this.task == task;
            for (OpDescriptor<R> od : ods) {
                count++;
                final ForkJoinTaskExecutor<R, Txn> exec = new NodeForkJoinTaskExecutor<R, Txn>(this, od);
                if (fjThread) {
                    task.record(1, "ForkJoinScheduler", "submitTasks", "forking task %s od %s", exec, od);
                    exec.fork();
                } else {
                    task.record(1, "ForkJoinScheduler", "submitTasks", "submitting task %s od %s", exec, od);
                    fjPool.execute(exec);
                }
            }
            assert count == ods.size() : "count: " + count + " ods.size(): " + ods.size();
        }

        @Override
        public final TaskAux createTaskAux() {
            return myTaskAux;
        }
    }

    ///////////////////////////////////////////////
    class InitialForkJoinTaskExecutor<R, Txn> extends ForkJoinTaskExecutor<R, Txn>
            implements TaskExecutor<R, Txn> {
        /**
         * Descriptors stored by submitTasks and forked later by compute; it stays null if the job
         * submitted none, and then compute only completes.
         */
        private List<OpDescriptor<R>> ods;

        public InitialForkJoinTaskExecutor(Job<R, Txn> job) {
            super(job);
        }

        @Override
        public void submitTasks(ConcurrentSchedulerTask<R, Txn> task, Collection<? extends OpDescriptor<R>> ods) {
            task.record(1, "InitialForkJoinTaskExecutor", "submitTasks", "%s ods: %s", this, ods);
            assert this.ods == null;
            // The descriptors are copied into a list this executor owns; the assertion allows only
            // one call per executor.
            this.ods = new ArrayList<OpDescriptor<R>>(ods);
        }

        @Override
        public void run(ConcurrentSchedulerTask<R, Txn> task) {
            task.record(1, "InitialForkJoinTaskExecutor", "run", "%s", this);
            this.task = task;
            // Goes through the outer execute, so a caller outside the pool is throttled before the
            // executor is queued.
            execute(this);
        }

        @Override
        public void compute() {
            super.compute();
            task.record(1, "InitialForkJoinTaskExecutor", "compute", "%s", this);

            // Children are forked only here, after super.compute has set the task, using the outer
            // submitTasks rather than this override.
            if (ods != null)
                super.submitTasks(task, ods); // submit children
            tryComplete(); // count this node as done
        }

        @Override
        public void onCompletion(BlockableCountedCompleter<?> caller) {
            try {
                record(1, "ForkJoinTaskExecutor", "onCompletion", "Job %s, op: %s txn: %s done.", job, job.op, job.txn);
                // Errors thrown by job.done are passed to the handler instead of escaping from the
                // completion callback.
                job.done();
            } catch (Throwable t) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
            }
        }

        @Override
        public boolean onExceptionalCompletion(Throwable t, BlockableCountedCompleter<?> caller) {
            record(1, "ForkJoinTaskExecutor", "onCompletion", "Job %s, op: %s txn: %s exception: %s", job, job.op, job.txn, t);
            // The failure is recorded on the job and reported to the handler. Returning false
            // keeps it from propagating to any completer of this executor.
            job.setException(null, t);
            uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
            return false;
        }
    }
    
    ///////////////////////////////////////////////

    class NodeForkJoinTaskExecutor<R, Txn> extends ForkJoinTaskExecutor<R, Txn>
            implements TaskExecutor<R, Txn> {
        private final OpDescriptor<R> od;

        public NodeForkJoinTaskExecutor(ForkJoinTaskExecutor<R, Txn> other, OpDescriptor<R> od) {
            super(other);
            this.od = od;
            // Each child gets its own task when it is created on the forking thread, and compute
            // replaces it if a different thread runs the child.
            this.task = newTask(other.task);
        }

        @Override
        public void compute() {
            super.compute();

            task.record(1, "NodeForkJoinTaskExecutor", "compute", "%s od: %s", this, od);
            // Runs the task on this child's single descriptor, then counts the child as done.
            task.cont(od);
            tryComplete(); // count this node as done
        }

        @Override
        public void run(ConcurrentSchedulerTask<R, Txn> task) {
            // Node executors are only forked by submitTasks and are never started through run.
            throw new UnsupportedOperationException();
        }

        //<editor-fold desc="Back pressure">
        @Override
        protected void parked() {
            // Runs when the task parks. It records the lock only for exclusive mode and only at or
            // above the limit. Example: with a limit of 4 and 6 waiters, the lock goes in with the
            // value 6.
            if (contentionBackpressure <= 0)
                return;

            final ForkJoinReadWriteLock lock = getLock();
            if (lock != null && getLockMode() == 1) { // exclusive lock mode
                final int queueLength = lock.queueLength();
                if (queueLength >= contentionBackpressure)
                    highContentionLocks.put(lock, queueLength);
            }
        }

        @Override
        protected void clearEnqueued() {
            // When the task leaves the lock's queue, the lock's entry is removed if that queue is
            // now below the limit. This happens before the base class clears its own state.
            if (contentionBackpressure > 0) {
                final ForkJoinReadWriteLock lock = getLock();
                if (lock != null && getLockMode() == 1 && highContentionLocks.containsKey(lock)) {
                    final int queueLength = lock.queueLength();
                    if (queueLength < contentionBackpressure)
                        highContentionLocks.remove(lock);
                }
            }
            super.clearEnqueued();
        }
        //</editor-fold>
    }
    //</editor-fold>
}
