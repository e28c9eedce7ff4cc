/*
 * Schedules tree jobs so that each job drains its operation descriptors one at a time from a plain
 * FIFO queue on a single thread. execute first gives each job a ThreadBoundTaskExecutor. Propagate
 * jobs are then handed to the builder's thread pool, and every other job runs on the calling
 * thread. submitTasks enqueues descriptors, and run drains them and then marks the job done.
 * MyTaskAux supplies backoff for spin waits: a plain spin first, then yields, then exponentially
 * growing sleeps. awaitIdle polls the pool and awaitDone shuts it down.
 */
package co.paralleluniverse.spacebase;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ThreadBoundScheduler<R, Txn> extends ConcurrentScheduler<R, Txn> {
    private static final int SPIN_CYCLES = 10;
    private final ThreadPoolExecutor propExecutor;

    public ThreadBoundScheduler(ConcurrentStore<R, Txn> store, SpaceBaseBuilder builder) {
        super(store, builder);
        // The cast requires the builder's executor to be a ThreadPoolExecutor, because
        // getQueueLength and awaitIdle read its queue and active count.
        this.propExecutor = (ThreadPoolExecutor) builder.getExecutor();
    }

    @Override
    protected boolean isCompatibleJoinScheduler(Scheduler scheduler) {
        return scheduler instanceof ThreadBoundScheduler;
    }

    @Override
    int getQueueLength() {
        return propExecutor.getQueue().size();
    }

    @Override
    public Collection<Object> createCollection() {
        return new ArrayList<Object>();
    }

    @Override
    public void execute(final Scheduler.Job<R> baseJob) {
        super.execute(baseJob);
        final ConcurrentScheduler.Job<R, Txn> job = (ConcurrentScheduler.Job) baseJob;
        // The executor is set before job.run, so that descriptors submitted while the job runs go
        // into this job's queue.
        job.setInitialExecutor(new ThreadBoundTaskExecutor<R, Txn>(job));

        // Only propagate jobs leave the caller's thread; every other job runs synchronously inside
        // execute.
        if (job instanceof PropagateJob)
            propExecutor.execute(new MyRunnable(this) {
                @Override
                public void run() {
                    job.run();
                }
            });
        else
            job.run();
    }

    class ThreadBoundTaskExecutor<R, Txn> implements TaskExecutor<R, Txn> {
        private final Job<R, Txn> job;
        /**
         * ArrayDeque has no synchronization, so submitTasks and run for one job must not touch
         * this queue from different threads at the same time.
         */
        private final Queue<OpDescriptor<R>> queue = new ArrayDeque<OpDescriptor<R>>();

        public ThreadBoundTaskExecutor(Job<R, Txn> job) {
            this.job = job;
        }

        @Override
        public TaskAux createTaskAux() {
            return new MyTaskAux(this);
        }

        @Override
        public void submitTasks(ConcurrentSchedulerTask<R, Txn> task, Collection<? extends OpDescriptor<R>> ods) {
            for (OpDescriptor<R> od : ods) {
                task.record(1, "ThreadBoundScheduler", "doTasks", "enqueing od %s", od);
                queue.add(od);
            }
        }

        @Override
        public void run(ConcurrentSchedulerTask<R, Txn> task) {
            try {
                // Descriptors added while the queue is being drained are picked up by the same
                // loop. job.done runs only once the queue is empty.
                while (!queue.isEmpty()) {
                    final OpDescriptor<R> od = queue.poll();
                    assert od != null;

                    task.record(1, "ThreadBoundTaskExecutor", "run", "starting od %s txn: %s", od, job.txn);
                    task.cont(od);
                    task.record(1, "ThreadBoundTaskExecutor", "run", "finished od %s txn: %s", od, job.txn);
                }
                task.record(1, "ThreadBoundTaskExecutor", "run", "finished job %s", job);
                job.done();
            } catch (Throwable t) {
                task.record(1, "ThreadBoundTaskExecutor", "run", "exception");
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
            }
        }
    }

    private class MyTaskAux extends TaskAux {
        private final ThreadBoundTaskExecutor executor;
        private long startTime = -1L;
        private int iteration;

        public MyTaskAux(ThreadBoundTaskExecutor executor) {
            this.executor = executor;
        }

        @Override
        public void spinAwait(int iteration) {
            this.iteration = iteration;
            if (iteration == 0)
                this.startTime = getMonitor().nanoTime();
            try {
                // Iterations 0 to 9 return at once and 10 to 19 yield. From 20 onward the thread
                // sleeps 1<<cycle ms: iteration 20 gives cycle 2 and 4 ms, and iteration 80 gives
                // cycle 8 and 256 ms. From iteration 90 (cycle 9, 512 ms) the assertion fails.
                final int cycle = iteration / SPIN_CYCLES;
                if (cycle == 0)
                    return; // spin;
                if (cycle == 1) {
                    Thread.yield();
                } else {
                    final int sleepMillis = 1 << cycle;
                    assert sleepMillis < 500 : " iteration: " + iteration;
                    Thread.sleep(sleepMillis);
                }
            } catch (InterruptedException ex) {
                // ignore
            }
        }
        
        @Override
        public long getSpinTime() {
            // Returns the time elapsed since iteration 0 and resets the start time, so a second
            // call without a new spin returns 0.
            if (startTime == -1L)
                return 0L;
            final long duration = getMonitor().nanoTime() - startTime;
            startTime = -1L;
            return duration;
        }
        
        @Override
        public long getSpinCycles() {
            return iteration;
        }

        @Override
        public boolean reachedExecutionPoint(int label) {
            // Execution points are not tracked here: every label counts as reached, reset does
            // nothing and the point is always -1.
            return true;
        }

        @Override
        public void resetExecutionPoint(int label){
        }

        @Override
        public int getExecutionPoint(){
            return -1;
        }
    }

    @Override
    void awaitIdle() throws InterruptedException {
        // The first sleep gives newly submitted work time to show up in the pool. After that the
        // pool is polled every 100 ms until its queue is empty and no threads are active. Jobs run
        // on caller threads are not observed here.
        Thread.sleep(100);
        while (!propExecutor.getQueue().isEmpty() || propExecutor.getActiveCount() > 0)
            Thread.sleep(100);

        assert pendingCount.get() == 0 : "pending: " + pendingCount.get() + " jobs: "
                + pendingSyncs + " propagates: " + pendingPropagates;
    }

    @Override
    void awaitDone(long timeout) throws InterruptedException {
        // shutdown stops the pool from accepting new propagate jobs. The awaitTermination result
        // is ignored, so this method returns after the timeout even if tasks are still running.
        propExecutor.shutdown();
        propExecutor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
    }

    private static abstract class MyRunnable implements Runnable {
        private final Scheduler scheduler;

        public MyRunnable(Scheduler scheduler) {
            this.scheduler = scheduler;
        }

        public Scheduler getScheduler() {
            return scheduler;
        }

        @Override
        abstract public void run();
    }
}
