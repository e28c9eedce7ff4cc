package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.common.util.Exceptions;
import co.paralleluniverse.db.quasar.Sync;
import co.paralleluniverse.db.quasar.TXN;
import co.paralleluniverse.db.tree.Scheduler.Job;
import co.paralleluniverse.fibers.SuspendExecution;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A tree job whose visitor hands its result to the caller waiting in run(). The worker stays in the
 * visit until close(), so the handle stays usable until then, and meanwhile the caller is inside
 * the job's transaction block. Fibers are plain threads here: a waiting thread blocks, through
 * ForkJoinPool.managedBlock, so a pool can make up for a waiting worker.
 */
abstract class AsyncSpaceBaseOp<T, V> implements TXN<T> {
    private static final long POLL_NANOS = TimeUnit.MILLISECONDS.toNanos(10); // how often a waiting caller looks whether the job ended without a visit
    private final SpaceBaseImpl<?, T> base;
    private Job<?> job;
    private V result;
    private Throwable exception;
    private boolean completed; // a result or an exception was handed over
    private boolean closed; // the worker may leave the visit

    AsyncSpaceBaseOp(SpaceBaseImpl<?, T> base) {
        this.base = base;
    }

    /**
     * Starts the tree job, with this op as its visitor.
     */
    protected abstract Job<?> requestAsync();

    @Override
    public Job getJob() {
        return job;
    }

    /**
     * Called by the worker inside the visit: hands the result over and waits for close().
     */
    protected void asyncCompleted(V result) {
        if (!handOver(result, null))
            return;
        try {
            await(Long.MAX_VALUE, false);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void failed(Throwable t) {
        handOver(null, t);
    }

    private synchronized boolean handOver(V result, Throwable exception) {
        if (closed)
            return false; // the caller has given up
        this.result = result;
        this.exception = exception;
        this.completed = true;
        notifyAll();
        return true;
    }

    public V run() throws InterruptedException, SuspendExecution {
        try {
            return run(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (TimeoutException e) {
            throw new AssertionError(e);
        }
    }

    public V run(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution {
        base.applyBackpressure();
        job = requestAsync();
        boolean waited = false;
        try {
            await(unit.toNanos(timeout), true);
            waited = true;
        } finally {
            synchronized (this) {
                if (!completed || !waited) { // no handle is returned: the worker goes, now or when its result comes
                    closed = true;
                    notifyAll();
                }
            }
        }
        if (exception != null)
            throw Exceptions.rethrow(exception);
        if (completed) {
            base.setCurrentBlock(this);
            return result;
        }
        if (!sync().isDone())
            throw new TimeoutException();
        base.joinSync(sync()); // the job ended without a visit (the element is gone): rethrows its exception, if any
        return null;
    }

    /**
     * Ends the transaction block and lets the worker leave the visit; then waits for the job, as
     * perhapsJoin does.
     */
    void close() throws SuspendExecution {
        base.setCurrentBlock(null);
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        base.perhapsJoin(sync());
    }

    /**
     * A null job (the tree found no element) is already done.
     */
    private Sync sync() {
        return job != null ? (Sync) job.getSyncer() : Sync.DONE;
    }

    /**
     * The caller waits for a result, an exception or the job's end, at most nanos; the worker
     * waits for close().
     */
    private void await(long nanos, final boolean caller) throws InterruptedException {
        final long deadline = System.nanoTime() + nanos; // may wrap around: only differences are compared
        ForkJoinPool.managedBlock(new ForkJoinPool.ManagedBlocker() {
            @Override
            public boolean isReleasable() {
                synchronized (AsyncSpaceBaseOp.this) {
                    return (caller ? completed || sync().isDone() : closed) || deadline - System.nanoTime() <= 0;
                }
            }

            @Override
            public boolean block() throws InterruptedException {
                synchronized (AsyncSpaceBaseOp.this) {
                    if (!isReleasable())
                        TimeUnit.NANOSECONDS.timedWait(AsyncSpaceBaseOp.this, Math.min(caller ? POLL_NANOS : Long.MAX_VALUE, deadline - System.nanoTime()));
                }
                return isReleasable();
            }
        });
    }
}
