/*
 * Runs each scheduler job on a single thread. execute attaches a per-job ThreadBoundTaskExecutor,
 * then hands propagation jobs to the builder's thread pool and runs every other job directly on
 * the calling thread. Operation descriptors submitted during a job wait in that executor's deque,
 * and its run method drains them in FIFO order before marking the job done. Parent locks are
 * counted with AtomicIntegers and released when a count reaches zero. MyTaskAux supplies a spin,
 * then yield, then sleep backoff, and times spins with the scheduler monitor's clock.
 */
package co.paralleluniverse.db.tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Queue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This scheduler runs all the tasks of a job on a single thread: propagation jobs run on the propagation executor,
 * and all other jobs run on the thread that submitted them.
 * <p>
 * Since intermediate tasks are not passed between threads, they are kept in a local queue owned by the job's executor.
 *
 * @param <R> the type for the references identifying elements. References need to be serializable.
 * @param <Txn> the transaction type
 */
public class ThreadBoundScheduler<R, Txn> extends ConcurrentScheduler<R, Txn> {
    /**
     * The builder's executor is cast to ThreadPoolExecutor so its queue and active count can be
     * read; a builder supplying another Executor type makes the constructor throw
     * ClassCastException.
     */
    private final ThreadPoolExecutor propExecutor;

    public ThreadBoundScheduler(DbStore<R, Txn> store, DbBuilder builder) {
        super(store, builder);

        propExecutor = (ThreadPoolExecutor) builder.getExecutor();
    }

    @Override
    protected boolean isCompatibleJoinScheduler(Scheduler scheduler) {
        // Join jobs may only pair this scheduler with another ThreadBoundScheduler or a subclass
        // of it.
        return scheduler instanceof ThreadBoundScheduler;
    }

    @Override
    public int getQueueLength() {
        // Counts only propagation jobs waiting in the pool's queue; jobs run on their caller's
        // thread never appear here.
        return propExecutor.getQueue().size();
    }

    @Override
    public Collection<Object> createCollection() {
        return new ArrayList<Object>();
    }

    @Override
    public void execute(final Scheduler.Job<R> baseJob) {
        super.execute(baseJob);
        final ConcurrentScheduler.Job<R, Txn> job = (ConcurrentScheduler.Job<R, Txn>) baseJob;

        // The executor is attached before either branch below runs the job.
        job.setInitialExecutor(new ThreadBoundTaskExecutor<R, Txn>(job));

        // Propagation jobs are queued and execute returns at once; any other job runs
        // synchronously and has finished when execute returns.
        if (job instanceof ConcurrentScheduler.PropagateJob)
            propExecutor.execute(new MyRunnable(this) {
                @Override
                public void run() {
                    job.run();
                }
            });
        else
            job.run();
    }

    /**
     * The deque is unsynchronized, so submitTasks and run are meant to be called on the one thread
     * running this executor's job.
     */
    class ThreadBoundTaskExecutor<R, Txn> implements ConcurrentScheduler.TaskExecutor<R, Txn> {
        private final ConcurrentScheduler.Job<R, Txn> job;
        private final Queue<ConcurrentScheduler.OpDescriptor<R>> queue = new ArrayDeque<ConcurrentScheduler.OpDescriptor<R>>();

        public ThreadBoundTaskExecutor(ConcurrentScheduler.Job<R, Txn> job) {
            this.job = job;
        }

        @Override
        public ConcurrentScheduler.TaskAux createTaskAux() {
            return new MyTaskAux(this);
        }

        @Override
        public boolean shouldTurnOToS(Scheduler.Operation<R, ?> op, R ref) {
            return false;
        }

        @Override
        public void submitTasks(ConcurrentScheduler.ConcurrentSchedulerTask<R, Txn> task, Collection<? extends ConcurrentScheduler.OpDescriptor<R>> ods) {
            // Descriptors are only queued here, not run; run executes them later in the order they
            // were added.
            for (ConcurrentScheduler.OpDescriptor<R> od : ods) {
                task.record(1, "ThreadBoundScheduler", "doTasks", "enqueing od %s", od);
                queue.add(od);
            }
        }

        @Override
        public void run(ConcurrentScheduler.ConcurrentSchedulerTask<R, Txn> task) {
            try {
                // The loop re-checks the deque on each pass, so if task.cont submits more
                // descriptors they are processed here before job.done.
                while (!queue.isEmpty()) {
                    final ConcurrentScheduler.OpDescriptor<R> od = queue.poll();

                    assert od != null;
                    task.record(1, "ThreadBoundTaskExecutor", "run", "starting od %s txn: %s", od, job.txn);
                    task.cont(od);
                    task.record(1, "ThreadBoundTaskExecutor", "run", "finished od %s txn: %s", od, job.txn);
                }
                task.record(1, "ThreadBoundTaskExecutor", "run", "finished job %s", job);
                // Reached only after the deque is empty; an exception skips this call and goes to
                // the scheduler's uncaught-exception handler instead.
                job.done();
            } catch (Throwable t) {
                task.record(1, "ThreadBoundTaskExecutor", "run", "exception");
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
            }
        }

        @Override
        public <Ref> Object makeLockCounter(Ref ref, LockMode lockMode, Txn txn) {
            // Each counter starts at zero; callers raise it with addLockCounter.
            return new AtomicInteger(0);
        }

        @Override
        public <Ref> int addLockCounter(Object counter, Ref ref, LockMode lockMode, Txn txn, int delta) {
            // Returns the updated value, e.g. a counter at 0 with delta 3 returns 3.
            return ((AtomicInteger) counter).addAndGet(delta);
        }

        private <Ref> int decLockCounter(Object counter, Ref ref, LockMode lockMode, Txn txn) {
            return ((AtomicInteger) counter).decrementAndGet();
        }

        @Override
        public <Ref> void decrementParentLock(ConcurrentScheduler.ConcurrentSchedulerTask<Ref, Txn> task, ConcurrentScheduler.OpDescriptor<Ref> od, DbStore<Ref, Txn> store) {
            final LockMode lockMode = od.parentLockMode;
            final int c;
            // Only the decrement that reaches zero unlocks the parent, e.g. a counter raised to 2
            // unlocks on the second call; the assert catches a count going negative.
            if ((c = ((AtomicInteger) od.getParentLockCounter()).decrementAndGet()) == 0)
                task.unlockParent(store, od.parentRef, lockMode);
            assert c >= 0 : "op = " + od.op;
        }

        @Override
        public <R2> void decrementParentLock(ConcurrentScheduler.JoinTask<R, R2, Txn> task, ConcurrentScheduler.OpDescriptor<R> ownOd, ConcurrentScheduler.OpDescriptor<R2> otherOd, DbStore<R, Txn> store) {
            final int c;
            // For a join, reaching zero releases the parent in both stores: this job's store and
            // the join job's other store, each with its own descriptor's ref, lock mode and locked
            // flag.
            if ((c = ((AtomicInteger) ownOd.getParentLockCounter()).decrementAndGet()) == 0) {
                task.unlock(job.getStore(), ownOd.parentRef, ownOd.parentLockMode, ownOd.isLocked());
                task.unlock(((JoinJob) job).getOtherStore(), otherOd.parentRef, otherOd.parentLockMode, otherOd.isLocked());
            }
            assert c >= 0;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public void internalJoin() {
            // in this class, the job is done when the task is run
        }

        @Override
        public boolean internalJoin(long timeout, TimeUnit unit) {
            // in this class, the job is done when the task is run
            return true;
        }

        @Override
        public Collection<R> getMigratedRefs() {
            // Returns the shared immutable empty list, so callers cannot add to it.
            return Collections.<R>emptyList();
        }
    }

    private class MyTaskAux extends ConcurrentScheduler.TaskAux {
        private final ThreadBoundTaskExecutor executor;
        private long startTime = -1L;
        private int iteration;

        public MyTaskAux(ThreadBoundTaskExecutor executor) {
            this.executor = executor;
        }

        @Override
        public void spinAwait(int iteration) {
            this.iteration = iteration;
            // Iteration 0 begins a new wait, so the start time is taken only then; getSpinTime
            // reads and clears it.
            if (iteration == 0)
                startTime = ThreadBoundScheduler.this.getMonitor().nanoTime();
            try {
                // spin, then yield, then back off with exponentially growing sleeps
                final int cycle = iteration / SPIN_CYCLES;
                // With SPIN_CYCLES at 10, iterations 0 to 9 return at once, 10 to 19 yield, and
                // from 20 on the thread sleeps 2^cycle ms, e.g. iteration 35 is cycle 3 and sleeps
                // 8 ms; the assert holds only below iteration 90, since cycle 9 would sleep 512
                // ms.
                if (cycle == 0)
                    ;
                else if (cycle == 1)
                    Thread.yield();
                else {
                    final int sleepMillis = 1 << cycle;
                    assert sleepMillis < 500 : " iteration: " + iteration;
                    Thread.sleep(sleepMillis);
                }
            } catch (InterruptedException ex) {
            }
        }

        @Override
        public long getSpinTime() {
            // -1 means no spin is being timed; resetting after a read keeps the same spin from
            // being counted twice.
            if (startTime == -1L)
                return 0;
            final long duration = ThreadBoundScheduler.this.getMonitor().nanoTime() - startTime;
            startTime = -1L;
            return duration;
        }

        @Override
        public long getSpinCycles() {
            // This is the last iteration passed to spinAwait, not a running total.
            return iteration;
        }

        @Override
        public boolean reachedExecutionPoint(int label) {
            // Execution points are not tracked: every label counts as reached and the current
            // point is reported as -1.
            return true;
        }

        @Override
        public void resetExecutionPoint(int label) {
        }

        @Override
        public int getExecutionPoint() {
            return -1;
        }
    }

    @Override
    public void awaitIdle() throws InterruptedException {
        // The method waits at least 100 ms, then polls every 100 ms until the pool's queue is
        // empty and no worker is active.
        Thread.sleep(100);
        while (!propExecutor.getQueue().isEmpty() || propExecutor.getActiveCount() > 0)
            Thread.sleep(100);
        // The poll sees only pool work, so the assert also checks that the scheduler's pending-job
        // count is zero.
        assert numPending() == 0 : getPendingJobsTracker().toString();
    }

    @Override
    public void awaitDone(long timeout) throws InterruptedException {
        // Shutting the pool down stops it from taking new propagation jobs; the wait below lasts
        // up to timeout milliseconds.
        propExecutor.shutdown();
        propExecutor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Number of spinAwait iterations in each backoff stage.
     */
    private static final int SPIN_CYCLES = 10;

    /**
     * A Runnable that carries the scheduler that submitted it, readable through getScheduler.
     */
    private static abstract class MyRunnable implements Runnable {
        private final Scheduler scheduler;

        public MyRunnable(Scheduler scheduler) {
            this.scheduler = scheduler;
        }

        public Scheduler getScheduler() {
            return scheduler;
        }

        @Override
        public abstract void run();
    }
}
