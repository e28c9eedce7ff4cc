/*
 * Wraps a Tree as a database and decides, per call, whether to block until a scheduled job
 * completes or to return a Sync the caller can wait on later. The static sync adapts a job's
 * syncer, either an API Sync or a fiber-based Sync, into the API Sync type. A per-thread async
 * flag, settable only under a ForkJoinScheduler, lets callers opt out of blocking.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.monitoring.FlightRecorder;
import co.paralleluniverse.concurrent.forkjoin.ForkJoinUtil;
import co.paralleluniverse.db.api.Sync;
import co.paralleluniverse.fibers.SuspendExecution;

import java.io.PrintStream;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DBaseImpl<R, T> extends AbstractDBase<R, T> implements DBase<T> {

    /**
     * Per-thread; an unset value reads as false in isAsync.
     */
    private final ThreadLocal<Boolean> async = new ThreadLocal<Boolean>();

    public DBaseImpl(Tree<R, T> tree) {
        super(tree);
    }

    @Override
    public void shutdown() {
        tree.unregisterMBeans();
    }

    protected Scheduler<R> getScheduler() {
        return tree.getScheduler();
    }

    protected FlightRecorder getFlightRecorder() {
        return getScheduler().getFlightRecorder();
    }

    @Override
    public boolean isCurrentThreadAsynchronous() {
        return isAsync();
    }

    @Override
    public void setCurrentThreadAsynchronous(boolean value) {
        // With any other scheduler the call is silently ignored, so isCurrentThreadAsynchronous
        // stays false.
        if (getScheduler() instanceof ForkJoinScheduler)
            async.set(value);
    }

    protected SimpleSync sync() {
        return new SimpleSync();
    }

    /**
     * A null job counts as already finished. Otherwise the syncer must be an API Sync or a fiber
     * Sync; any other type fails the cast with ClassCastException.
     */
    public static Sync sync(Scheduler.Job job) {
        if (job == null)
            return Sync.DONE;
        final Object s = job.getSyncer();
        if (s instanceof Sync)
            return (Sync) s;
        // SuspendExecution is not expected when joining from an ordinary thread, so it is rethrown
        // as an AssertionError.
        final co.paralleluniverse.db.quasar.Sync sq = (co.paralleluniverse.db.quasar.Sync) s;
        return new Sync() {
            @Override
            public void join() throws InterruptedException {
                try {
                    sq.join();
                } catch (SuspendExecution e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public boolean join(long timeout, TimeUnit unit) throws InterruptedException {
                try {
                    return sq.join(timeout, unit);
                } catch (SuspendExecution e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public Void get() throws InterruptedException, ExecutionException {
                join();
                return null;
            }

            @Override
            public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                if (!join(timeout, unit))
                    throw new TimeoutException();
                return null;
            }

            @Override
            public boolean isDone() {
                return sq.isDone();
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // Cancellation is not supported: cancel always returns false and nothing is ever
                // cancelled.
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        };
    }

    protected boolean isAsync() {
        final Boolean value = async.get();
        return value != null && value;
    }
    
    protected final void joinSync(Scheduler.Job<R> job) {
        joinSync(sync(job));
    }

    protected final void joinSync(Sync sync) {
        try {
            sync.join();
        } catch (InterruptedException ex) {
            // Interruption while waiting surfaces as an unchecked RuntimeException wrapping the
            // InterruptedException.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the live Sync without waiting when the thread is inside a transaction, is marked
     * async, or runs in a fork-join pool. Otherwise it blocks until the job finishes and returns
     * Sync.DONE.
     */
    protected Sync perhapsJoin(Scheduler.Job<R> job) {
        final Sync sync = sync(job);
        if (getScheduler().getCurrentTransactionState() != null)
            return sync;
        if (isAsync() || ForkJoinUtil.inForkJoinPool())
            return sync;
        joinSync(job);
        return Sync.DONE;
    }

    @Override
    public String getName() {
        return tree.getName();
    }

    /**
     * Creates a new {@link Collection} optimized for use by this concrete instance and compatible with its threading policy.
     */
    public Collection<Object> createCollection() {
        return getScheduler().createCollection();
    }

    public int getQueueLength() {
        return tree.getQueueLength();
    }

    public void unregisterMBeans() {
        tree.unregisterMBeans();
    }

    public void prettyPrint(PrintStream out) {
        tree.prettyPrint(out);
    }

    @Override
    public void joinAllPendingOperations() throws InterruptedException {
        // Requires a ConcurrentScheduler; any other scheduler fails the cast.
        try {
            ((ConcurrentScheduler) tree.getScheduler()).getPendingJobsTracker().joinAllPendingOperations();
        } catch (SuspendExecution e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public DbStore getStore() {
        return tree.getStore();
    }
}
