/*
 * Runs database jobs on a ForkJoinPool in async mode. Each submitted job gets an initial executor
 * task that runs the job. The job's per-node operation descriptors become child counted-completer
 * tasks. These are forked when called from a pool thread and submitted to the pool otherwise, and
 * their completions count down toward the initial executor, which then calls job.done or records
 * the exception. Submitters outside the pool are throttled by the pending-job count and by a
 * shared map of locks whose wait queues reached the contention limit; onParked fills that map,
 * while clearEnqueued and the throttle loops prune it.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.monitoring.MonitorType;
import co.paralleluniverse.common.util.Exceptions;
import co.paralleluniverse.concurrent.forkjoin.BlockableCountedCompleter;
import co.paralleluniverse.concurrent.forkjoin.BlockableForkJoinTask;
import co.paralleluniverse.concurrent.forkjoin.ForkJoinReadWriteLock;
import co.paralleluniverse.db.tree.monitoring.JMXForkJoinSchedulerMonitor;
import co.paralleluniverse.db.tree.monitoring.MetricsForkJoinSchedulerMonitor;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class ForkJoinScheduler<R, Txn> extends ConcurrentScheduler<R, Txn> {
    /**
     * Spin iterations allowed before spinAwait yields the task; once the task has parked, this
     * value is also added as a bump so that it yields at once.
     */
    private static final int SPIN_CYCLES = 5;
    private final String name;
    private final JMXForkJoinSchedulerMonitor fjMonitor;
    protected final ForkJoinPool fjPool;
    private final int queueBackpressure;
    private final int contentionBackpressure;
    /**
     * Lock to the queue length recorded when it was at or above contentionBackpressure; null when
     * contention backpressure is off, so every use sits behind a contentionBackpressure > 0 check
     * or short-circuit.
     */
    private final Map<ForkJoinReadWriteLock, Integer> highContentionLocks;

    public ForkJoinScheduler(DbStore<R, Txn> store, DbBuilder builder) {
        super(store, builder);
        // The scheduler refuses to start unless deferred locking is enabled.
        if (!DEFERRED_LOCKING)
            throw new AssertionError("Must use deferred locking with the parallel scheduler");
        this.name = store.getName();
        // The builder's executor must be a ForkJoinPool; any other executor fails here with a
        // ClassCastException.
        this.fjPool = (ForkJoinPool) builder.getExecutor();
        if (!fjPool.getAsyncMode())
            throw new IllegalArgumentException("ForkJoinPool used by SpaceBase must be in asyncMode");
        this.queueBackpressure = builder.getQueueBackpressure();
        this.contentionBackpressure = builder.getContentionBackpressure();
        // The map exists only when a contention limit is set; with zero or a negative value it
        // stays null.
        this.highContentionLocks = contentionBackpressure > 0 ? new ConcurrentHashMap<ForkJoinReadWriteLock, Integer>() : null;

        // The monitor is built last because it takes fjPool and highContentionLocks, which must
        // already be assigned.
        this.fjMonitor = makeMonitor(store.getName(), builder);
    }

    private JMXForkJoinSchedulerMonitor makeMonitor(String name, DbBuilder builder) {
        // The METRICS type selects the metrics subclass; every other monitoring type gets the
        // plain JMX monitor.
        if (builder.getMonitoringType() == MonitorType.METRICS)
            return new MetricsForkJoinSchedulerMonitor(name, fjPool, highContentionLocks);
        else
            return new JMXForkJoinSchedulerMonitor(name, fjPool, highContentionLocks);
    }

    @Override
    public void unregisterMBeans() {
        if (fjMonitor instanceof JMXForkJoinSchedulerMonitor)
            fjMonitor.unregister();
        super.unregisterMBeans();
    }

    @Override
    protected boolean isCompatibleJoinScheduler(Scheduler scheduler) {
        // A join may only pair this scheduler with another fork-join scheduler.
        return scheduler instanceof ForkJoinScheduler;
    }

    @Override
    public Collection<Object> createCollection() {
        return new ThreadedBag<Object>();
    }

    @Override
    public int getQueueLength() {
        // Counts only submissions made from outside the pool, not tasks forked by pool workers.
        return fjPool.getQueuedSubmissionCount();
    }

    @Override
    public void awaitIdle() throws InterruptedException {
        // Polls every 100 ms; both conditions are checked because a quiescent pool can still have
        // jobs counted as pending.
        while (!fjPool.isQuiescent() || numPending() > 0)
            Thread.sleep(100);
        assert numPending() == 0 : getPendingJobsTracker().toString();
    }

    @Override
    public void awaitDone(long timeout) throws InterruptedException {
        fjPool.shutdown();
        // The boolean from awaitTermination is ignored, so this returns after the timeout even if
        // tasks are still running.
        fjPool.awaitTermination(timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * One instance is shared by every executor, and each method works on the fork-join task
     * running on the calling thread, so it only makes sense when called from inside such a task.
     */
    protected final TaskAux myTaskAux = new TaskAux() {
        @Override
        public boolean reachedExecutionPoint(int label) {
            final BlockableForkJoinTask currentTask = BlockableForkJoinTask.getCurrent();
            return currentTask.reachedExecutionPoint(label);
        }

        @Override
        public void resetExecutionPoint(int label) {
            final BlockableForkJoinTask currentTask = BlockableForkJoinTask.getCurrent();
            currentTask.resetExecutionPoint(label);
        }

        @Override
        public int getExecutionPoint() {
            final BlockableForkJoinTask currentTask = BlockableForkJoinTask.getCurrent();
            return currentTask.getExecutionPoint();
        }

        @Override
        public void spinAwait(int iteration) {
            final BlockableForkJoinTask currentTask = BlockableForkJoinTask.getCurrent();
            // Example: iteration 2 with no parks stays 2, below 5, so the task keeps spinning;
            // iteration 0 after one park becomes 0 + 1 + 5 = 6, so it yields at once, and every
            // later spin after a park yields too.
            iteration += currentTask.getParkCount() + (currentTask.getParkCount() > 0 ? SPIN_CYCLES : 0);
            if (iteration >= SPIN_CYCLES)
                currentTask.yield();
        }

        @Override
        public long getSpinCycles() {
            final BlockableForkJoinTask currentTask = BlockableForkJoinTask.getCurrent();
            return currentTask.getParkCount();
        }

        @Override
        public long getSpinTime() {
            final BlockableForkJoinTask currentTask = BlockableForkJoinTask.getCurrent();
            // Without a park there is no timestamp to measure from, so the spin time is reported
            // as 0.
            if (currentTask.getParkCount() == 0)
                return 0;
            // Elapsed time since the task's recorded park timestamp, read with the monitor's
            // clock.
            return getMonitor().nanoTime() - currentTask.getParkTimestamp();
        }
    };

    protected JMXForkJoinSchedulerMonitor getFJMonitor() {
        return fjMonitor;
    }

    @Override
    public void execute(Scheduler.Job<R> baseJob) {
        super.execute(baseJob);

        // Assumes that every job reaching this scheduler is its own Job type; any other type fails
        // the cast.
        final Job<R, Txn> job = (Job<R, Txn>) baseJob;
        final TaskExecutor initialTaskExecutor = createInitialTaskExecutor(job);
        // The executor is stored on the job before submission, so it is in place by the time the
        // pool runs it.
        job.setInitialExecutor(initialTaskExecutor);
        execute((BlockableForkJoinTask) initialTaskExecutor);
    }

    protected void execute(BlockableForkJoinTask<?> action) {
        // Inside the pool, forking queues the task on the current worker and skips backpressure;
        // only callers outside the pool may be made to wait before fjPool.execute.
        if (ForkJoinTask.inForkJoinPool()) {
            action.fork();
        } else {
            applyBackpressure();
            fjPool.execute(action);
        }
    }

    public int getQueueBackpressure() {
        return queueBackpressure;
    }

    protected void applyBackpressure() {
        // With both limits at zero or below, external submitters are never delayed.
        if (getQueueBackpressure() <= 0 && contentionBackpressure <= 0)
            return;
        try {
            // Two-stage throttle for outside submitters. While the load exceeds ten times the
            // limits, wait in 5 ms steps; then wait in 1 ms steps until it drops to the limits.
            // With queueBackpressure 100, a submitter waits while more than 1000 jobs are pending,
            // then while more than 100 are. An interrupt ends the waiting and the job is submitted
            // anyway; the thread stays interrupted.
            while (!Thread.currentThread().isInterrupted() && (queueBackpressure > 0 && numPending() > 10 * queueBackpressure ||
                    contentionBackpressure > 0 && maxContention() > contentionBackpressure * 10)) {
                Thread.sleep(5);
                // Pruning on every step lets the map shrink as queues drain; this also lets the
                // second loop end when the map is empty.
                cleanupHighContentionLocks();
            }
            while (!Thread.currentThread().isInterrupted() && (queueBackpressure > 0 && numPending() > queueBackpressure
                    || contentionBackpressure > 0 && !highContentionLocks.isEmpty())) {
                Thread.sleep(1);
                cleanupHighContentionLocks();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns the largest recorded queue length, or 0 for an empty map; it is reached only after
     * contentionBackpressure > 0 short-circuits, so the map is non-null.
     */
    private int maxContention() {
        int max = 0;
        for (final int value : highContentionLocks.values()) {
            if (value > max)
                max = value;
        }
        return max;
    }

    private void cleanupHighContentionLocks() {
        if (contentionBackpressure <= 0)
            return;
        // Iterators of ConcurrentHashMap tolerate concurrent puts from onParked; it.remove deletes
        // the entry from the map itself.
        Iterator<ForkJoinReadWriteLock> it = highContentionLocks.keySet().iterator();
        while (it.hasNext()) {
            final ForkJoinReadWriteLock lock = it.next();
            int queueLength = lock.queueLength();
            // Entries that are still at or above the limit keep their old recorded length; they
            // are not refreshed here.
            if (queueLength < contentionBackpressure)
                it.remove();
        }
    }

    protected TaskExecutor createInitialTaskExecutor(Job<R, Txn> job) {
        return new InitialForkJoinTaskExecutor<R, Txn>(job);
    }

    /**
     * Base completer for a job: it holds the job, the current scheduler task and the thread that
     * task was made for.
     */
    protected abstract class ForkJoinTaskExecutor<R, Txn> extends BlockableCountedCompleter<Void> implements TaskExecutor<R, Txn> {
        protected final Job<R, Txn> job;
        protected ConcurrentSchedulerTask<R, Txn> task;
        /**
         * The thread that the current task belongs to; compute replaces the task when the executor
         * runs on a different thread.
         */
        protected Thread thread;

        public ForkJoinTaskExecutor(Job<R, Txn> job) {
            this.job = job;
        }

        public ForkJoinTaskExecutor(ForkJoinTaskExecutor<R, Txn> other) {
            super(other);
            this.job = other.job;
            // The creating thread is recorded, so compute on that same thread keeps the task built
            // in the node constructor, while compute on another worker builds a new one.
            this.thread = Thread.currentThread();
        }

        protected final ConcurrentSchedulerTask<R, Txn> newTask(boolean isJoin) {
            if (isJoin)
                return new ConcurrentScheduler.JoinTask<R, R, Txn>((ConcurrentScheduler.JoinJob<R, R, Txn>) job, this);
            else
                return new ConcurrentSchedulerTask<R, Txn>(job, this);
        }

        @Override
        protected boolean exec() {
            try {
                return super.exec();
            } catch (Throwable t) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
                // The handler sees the failure first, and the rethrow still lets the fork-join
                // machinery complete the task exceptionally.
                throw t;
            }
        }

        @Override
        public void compute() {
            final Thread currentThread = Thread.currentThread();
            if (thread != currentThread) {
                // The new task keeps the join or non-join kind of the task it replaces.
                task = newTask(task instanceof ConcurrentScheduler.JoinTask);
                thread = currentThread;
                task.record(1, "ForkJoinTaskExecutor", "compute", "Started new task on thread %s", currentThread);
            }
            // otherwise the existing task already belongs to this thread and is kept
        }

        @Override
        public boolean shouldTurnOToS(Operation<R, ?> op, R ref) {
            return false;
        }

        @Override
        public void submitTasks(ConcurrentSchedulerTask<R, Txn> task, Collection<? extends ConcurrentScheduler.OpDescriptor<R>> ods) {
            setTask(task);
            // The pending count is set before any child starts, so a fast child cannot count down
            // before the count exists. With no descriptors it stays 0, and this executor's own
            // tryComplete completes it directly.
            setPendingCount(ods.size());
            final boolean fjThread = ForkJoinTask.inForkJoinPool();
            int count = 0;
            assert this.task == null || this.task == task;
            for (OpDescriptor<R> od : ods) {
                count++;
                final NodeForkJoinTaskExecutor<R, Txn> exec = new NodeForkJoinTaskExecutor<R, Txn>(this, od);
                // Children are forked on pool threads and submitted directly otherwise; neither
                // path goes through applyBackpressure.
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

        ////////// locking ///////////////////////////////////////////

        @Override
        public <Ref> Object makeLockCounter(Ref ref, LockMode lockMode, Txn txn) {
            // Each lock gets its own AtomicInteger starting at 0, so children on different threads
            // can change it concurrently.
            return new AtomicInteger(0);
        }

        @Override
        public <Ref> int addLockCounter(Object counter, Ref ref, LockMode lockMode, Txn txn, int delta) {
            return ((AtomicInteger) counter).addAndGet(delta);
        }

        private <Ref> int decLockCounter(Object counter, Ref ref, LockMode lockMode, Txn txn) {
            return ((AtomicInteger) counter).decrementAndGet();
        }

        @Override
        public <Ref> void decrementParentLock(ConcurrentSchedulerTask<Ref, Txn> task, OpDescriptor<Ref> od, DbStore<Ref, Txn> store) {
            final LockMode lockMode = od.parentLockMode;
            int c;
            // Only the decrement that reaches zero releases the parent lock, so the parent stays
            // locked until every holder of the count has finished.
            if ((c = ((AtomicInteger) od.getParentLockCounter()).decrementAndGet()) == 0)
                unlockParent(task, store, od.parentRef, lockMode);
            assert c >= 0 : "op = " + od.op;
        }

        @Override
        public <R2> void decrementParentLock(JoinTask<R, R2, Txn> task, OpDescriptor<R> od1, OpDescriptor<R2> od2, DbStore<R, Txn> store) {
            int c;
            // For joins, one counter on od1 guards both parents, and reaching zero unlocks the
            // parent in each of the two stores.
            if ((c = ((AtomicInteger) od1.getParentLockCounter()).decrementAndGet()) == 0) {
                unlock(task, job.getStore(), od1.parentRef, od1.parentLockMode, od1.isLocked());
                unlock(task, ((JoinJob<R, R2, Txn>) job).getOtherStore(), od2.parentRef, od2.parentLockMode, od2.isLocked());
            }
            assert c >= 0;
        }

        protected <Ref> void unlock(ConcurrentSchedulerTask<?, Txn> task, DbStore<Ref, Txn> store, Ref ref, LockMode lockMode, boolean isData) {
            task.unlock(store, ref, lockMode, isData);
        }

        protected <Ref> void unlockParent(ConcurrentSchedulerTask<?, Txn> task, DbStore<Ref, Txn> store, Ref ref, LockMode lockMode) {
            task.unlockParent(store, ref, lockMode);
        }

        @Override
        public final TaskAux createTaskAux() {
            // Every executor hands out the same shared TaskAux.
            return myTaskAux;
        }

        protected void setTask(ConcurrentSchedulerTask<R, Txn> task) {
            assert this.task == null || this.task == task;
            this.task = task;
        }

        public ConcurrentSchedulerTask<R, Txn> getTask() {
            return task;
        }

        ////////////////// Fork/Join ////////////////////////
        @Override
        protected void onCompletion(boolean res) {
            // Both normal and exceptional completion report the run to the monitor before the base
            // class handles them.
            monitor();
            super.onCompletion(res);
        }

        @Override
        protected void onException(Throwable t) {
            monitor();
            super.onException(t);
        }

        private void monitor() {
            if (fjMonitor != null)
                fjMonitor.doneTask(this.getRun());
        }

        @Override
        public void internalJoin() {
            try {
                get();
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            } catch (ExecutionException ex) {
                throw Exceptions.rethrow(ex.getCause());
            }
        }

        @Override
        public boolean internalJoin(long timeout, TimeUnit unit) {
            try {
                get(timeout, unit);
                // Returns true when the task finished within the timeout and false when it timed
                // out.
                return true;
            } catch (TimeoutException te) {
                return false;
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            } catch (ExecutionException ex) {
                throw Exceptions.rethrow(ex.getCause());
            }
        }

        @Override
        public Collection<R> getMigratedRefs() {
            // This executor never reports migrated refs.
            return Collections.emptyList();
        }
    }

    /**
     * Root of a job's completer tree; it runs the job and finishes the job once the children are
     * done.
     */
    class InitialForkJoinTaskExecutor<R, Txn> extends ForkJoinTaskExecutor<R, Txn> implements TaskExecutor<R, Txn> {

        public InitialForkJoinTaskExecutor(Job<R, Txn> job) {
            super(job);
        }

        @Override
        public void run(ConcurrentSchedulerTask<R, Txn> task) {
            task.record(1, "InitialForkJoinTaskExecutor", "run", "%s", this);
            // Binds the task handed to it so that later submitTasks calls see the same task.
            setTask(task);
        }

        @Override
        public void compute() {
            final Thread currentThread = Thread.currentThread();
            // Records the thread directly instead of building a task as the base compute does.
            this.thread = currentThread;
            job.run();
            // The task is still null if running the job never called run.
            if (task != null)
                task.record(1, "InitialForkJoinTaskExecutor", "compute", "%s Started task on thread %s", this, currentThread);
            // Counts down this executor's own share of the pending count; completion follows once
            // every child has also completed.
            tryComplete();
        }

        @Override
        public void onCompletion(BlockableCountedCompleter<?> caller) {
            try {
                record(1, "ForkJoinTaskExecutor", "onCompletion", "Job %s, op: %s txn: %s done.", job, job.op, job.txn);
                // A failure in job.done goes to the handler instead of propagating into the pool.
                job.done();
            } catch (Throwable t) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
            }
        }

        @Override
        public boolean onExceptionalCompletion(Throwable t, BlockableCountedCompleter<?> caller) {
            record(1, "ForkJoinTaskExecutor", "onCompletion", "Job %s, op: %s txn: %s exception: %s", job, job.op, job.txn, t);
            // The exception is stored on the job before reporting; returning false stops
            // exceptional completion from propagating further up.
            job.setException(null, t);
            uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
            return false;
        }
    }

    /**
     * Child executor that continues one operation descriptor of the parent's job.
     */
    class NodeForkJoinTaskExecutor<R, Txn> extends ForkJoinTaskExecutor<R, Txn> implements TaskExecutor<R, Txn> {
        private final OpDescriptor<R> od;

        public NodeForkJoinTaskExecutor(ForkJoinTaskExecutor<R, Txn> other, OpDescriptor<R> od) {
            super(other);
            this.od = od;
            // The task is built on the creating thread with the parent's join kind; compute
            // rebuilds it if another worker runs this executor.
            task = newTask(other.task instanceof JoinTask);
        }

        @Override
        public void compute() {
            super.compute(); // check current thread

            task.record(1, "NodeForkJoinTaskExecutor", "compute", "%s od: %s", this, od);
            // Continues the operation for this descriptor; tryComplete then counts this child down
            // toward its parent.
            task.cont(od);
            tryComplete();
        }

        @Override
        public void run(ConcurrentSchedulerTask<R, Txn> task) {
            // Node executors only continue descriptors and never run a job.
            throw new UnsupportedOperationException();
        }

        @Override
        protected void onParked(boolean yield) {
            super.onParked(yield);
            // After the base parking step, the scheduler checks whether the lock this task waits
            // on is heavily contended.
            ForkJoinScheduler.this.onParked(this);
        }

        @Override
        public void clearEnqueued() {
            // The scheduler check runs before super.clearEnqueued, so it still sees the task's
            // enqueued-on state as it was before the base class handles it.
            ForkJoinScheduler.this.clearEnqueued(this);
            super.clearEnqueued();
        }
    }

    /**
     * Records the lock only for tasks in lock mode 1 queued on a ForkJoinReadWriteLock; with a
     * limit of 50, a queue of 50 is recorded as 50 and a queue of 49 is ignored.
     */
    protected void onParked(BlockableForkJoinTask<?> fjt) {
        if (contentionBackpressure <= 0)
            return;
        final Object blockedOn = fjt.getEnqueuedOn();
        if ((blockedOn instanceof ForkJoinReadWriteLock) && fjt.getLockMode() == 1) {
            final ForkJoinReadWriteLock lock = (ForkJoinReadWriteLock) blockedOn;
            final int queueLength = lock.queueLength();
            if (queueLength >= contentionBackpressure)
                highContentionLocks.put(lock, queueLength);
        }
    }

    /**
     * When a task leaves a lock queue, the lock is dropped from the map if its queue has fallen
     * below the limit; only locks already in the map are checked.
     */
    protected void clearEnqueued(BlockableForkJoinTask<?> fjt) {
        if (contentionBackpressure <= 0)
            return;
        final Object blockedOn = fjt.getEnqueuedOn();
        if ((blockedOn instanceof ForkJoinReadWriteLock) && fjt.getLockMode() == 1) {
            if (highContentionLocks.containsKey(blockedOn)) {
                final ForkJoinReadWriteLock lock = (ForkJoinReadWriteLock) blockedOn;
                final int queueLength = lock.queueLength();
                if (queueLength < contentionBackpressure)
                    highContentionLocks.remove(lock);
            }
        }
    }
}
