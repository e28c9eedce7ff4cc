/*
 * Exposes an R-tree spatial store through the SpaceBase API, turning each tree request into either
 * a blocking call or a handle the caller can wait on. Plain operations such as insert, delete and
 * query first throttle the calling fiber when the scheduler has too many pending jobs. They then
 * submit the request to the tree and wait for the resulting job unless the caller is inside a
 * transaction or in async mode. Visitor-returning reads, writes, queries and transactions wrap the
 * tree request in an anonymous visitor; its requestAsync1 submits the request and its run waits
 * for the result, optionally bounded by a timeout. A volatile default timeout, when positive,
 * reroutes each untimed visitor call to its timed overload.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.common.monitoring.FlightRecorder;
import co.paralleluniverse.db.api.Transactional;
import co.paralleluniverse.db.quasar.DBaseImpl;
import co.paralleluniverse.db.quasar.Sync;
import co.paralleluniverse.db.quasar.TXN;
import co.paralleluniverse.db.tree.ForkJoinScheduler;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.fibers.Fiber;
import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.BoundedSpatialQuery;
import co.paralleluniverse.spacebase.ElementAndBounds;
import co.paralleluniverse.spacebase.RTree;
import co.paralleluniverse.spacebase.SpatialJoinQuery;
import co.paralleluniverse.spacebase.SpatialJoinVisitor;
import co.paralleluniverse.spacebase.SpatialModifyingVisitor;
import co.paralleluniverse.spacebase.SpatialQuery;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.SpatialVisitor;
import co.paralleluniverse.strands.Strand;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * T is the element type and R the result type of scheduler jobs; the cross-store joins below rely
 * on both stores using the same R.
 */
class SpaceBaseImpl<R, T> extends DBaseImpl<R, T> implements SpaceBase<T> {
    /**
     * Kept with its concrete RTree type alongside the reference handed to the superclass, so
     * spatial calls need no cast and other stores can reach it in cross-store joins.
     */
    private final RTree<T, R> tree;
    /**
     * Milliseconds; -1, or any value up to 0, makes untimed calls wait with no limit. Volatile so
     * a change from one strand is seen by others, and each method reads it once into a local so a
     * single call uses a single value.
     */
    private volatile long defaultAsyncTimeout = -1;
    /**
     * Pending-job limit above which fiber submitters are throttled; 0 or less turns throttling
     * off. It is read once at construction, so later scheduler changes are not picked up.
     */
    private final int queueBackpressure;

    public SpaceBaseImpl(RTree<T, R> tree) {
        super(tree);
        this.tree = tree;
        this.queueBackpressure = getScheduler().getQueueBackpressure();
    }

    @Override
    protected Sync perhapsJoin(Sync sync) throws SuspendExecution {
        // Sync-returning calls go through the superclass's join rules; only tokens get the
        // separate overload below.
        return super.perhapsJoin(sync);
    }

    /**
     * Turns a token-returning tree call into a blocking one. It waits for the token's job unless
     * the caller is already inside a transaction, the store is in async mode, or the token carries
     * no job, and it returns the same token in every case so calls can chain.
     */
    SpatialToken perhapsJoin(SpatialToken token) throws SuspendExecution {
        if (getScheduler().getCurrentTransactionState() != null) // if we're executing in a (nested) transaction
            return token;
        if (isAsync())
            return token;
        final Scheduler.Job<R> job = RTree.getJob(token);
        if (job == null)
            return token;
        joinSync(job);
        return token;
    }

    @Override
    protected void joinSync(Sync sync) throws SuspendExecution {
        super.joinSync(sync);
    }

    @Override
    protected void joinSync(Scheduler.Job<R> job) throws SuspendExecution {
        super.joinSync(job);
    }

    /**
     * Waits until the operation behind the token has finished. A token that is already done
     * returns at once; otherwise the scheduler job, if any, is joined first and then the token
     * itself, and an interrupt during the token wait is rethrown unchecked as a RuntimeException.
     */
    protected void joinSync(SpatialToken token) throws SuspendExecution {
        if (token.isDone())
            return;
        final Scheduler.Job<R> job = RTree.getJob(token);
        if (job != null)
            joinSync(job);
        try {
            token.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    void applyBackpressure() throws SuspendExecution {
        // Threads that are not fibers, and stores with throttling off, are never slowed down here.
        if (queueBackpressure <= 0 || Fiber.currentFiber() == null)
            return;
        try {
            /*
             * Throttle the submitting fiber while the scheduler has too many pending jobs:
             * sleep longer while far above the backpressure limit, then shorter until
             * the number of pending jobs drops to the limit.
             */
            while (!Strand.currentStrand().isInterrupted() && queueBackpressure > 0 && getScheduler().numPending() > 10 * queueBackpressure)
                Strand.sleep(5);
            // For example, with a limit of 100 the fiber sleeps 5 ms while more than 1000 jobs are
            // pending, then 1 ms while more than 100 are pending. An interrupt ends the throttling
            // and the submission goes ahead; the fiber stays interrupted.
            while (!Strand.currentStrand().isInterrupted() && queueBackpressure > 0 && getScheduler().numPending() > queueBackpressure)
                Strand.sleep(1);
        } catch (InterruptedException e) {
            // Setting the interrupt flag again keeps the interruption visible to the caller after
            // the sleep ended early.
            Strand.currentStrand().interrupt();
        }
    }

    @Override
    protected void setCurrentBlock(final TXN<T> txn) {
        super.setCurrentBlock(txn);
    }

    /**
     * Cross-store joins reach into the other store's tree field, so only another SpaceBaseImpl is
     * accepted; any other implementation is rejected with an IllegalArgumentException naming the
     * parameter.
     */
    private static void validateRTree(SpaceBase<?> base, String param) {
        if (!(base instanceof SpaceBaseImpl))
            throw new IllegalArgumentException("Argument " + param + " is not a compatible SpaceBase");
    }

    @Override
    public RTree<T, R> getTree() {
        return tree;
    }

    @Override
    protected FlightRecorder getFlightRecorder() {
        return getScheduler().getFlightRecorder();
    }

    @Override
    protected final ForkJoinScheduler<R, ?> getScheduler() {
        // Declared final and narrowed to ForkJoinScheduler, which supplies numPending,
        // getQueueBackpressure and the flight recorder used in this class.
        return super.getScheduler();
    }

    @Override
    public void setDefaultTimeoutMillis(long timeout) {
        // Takes effect on the next untimed call; calls already running keep the value they read.
        this.defaultAsyncTimeout = timeout;
    }

    @Override
    public long getDefaultTimeoutMillis() {
        return defaultAsyncTimeout;
    }

    /////////////////////////////////////// Sync /////////////////////////////////////////////////////////////////
    @Override
    public int size() throws SuspendExecution {
        // The tree job writes the element count into this holder, so the joinSync below must
        // return before the read, or the holder could still hold its initial zero.
        final AtomicInteger counter = new AtomicInteger();
        joinSync(tree.size(counter));
        return counter.get();
    }

    public int height() throws SuspendExecution {
        // Filled by the tree job the same way as the size counter and read only after the join.
        final AtomicInteger result = new AtomicInteger();
        joinSync(tree.height(result));
        return result.get();
    }

    public AABB totalBounds() throws SuspendExecution {
        // An empty box sized to the tree's dimension count, which the tree job fills in; it is
        // complete only once joinSync returns.
        final AABB result = AABB.create(tree.getDimensions());
        joinSync(tree.totalBounds(result));
        return result;
    }

    public void clear() throws SuspendExecution {
        // Blocks until the clear job has finished before returning.
        joinSync(tree.clear());
    }

    /////////////////////////////////////// Async /////////////////////////////////////////////////////////////////
    @Override
    public AABB getBounds(SpatialToken token) {
        // Answered by the tree directly, without throttling or waiting on a job.
        return tree.getBounds(token);
    }

    @Override
    @Deprecated
    public ElementAndBounds<T> getElement(SpatialToken token) {
        return tree.getElement(token);
    }

    @Override
    public boolean contains(SpatialToken token) {
        return tree.contains(token);
    }

    @Override
    public Element<T> readElement(final SpatialToken token) throws InterruptedException, SuspendExecution {
        // For example, with a default of 500 the call becomes readElement(token, 500,
        // MILLISECONDS), and a timeout surfaces as a RuntimeException wrapping the
        // TimeoutException; with -1 or 0 the untimed path below runs instead.
        final long defaultTimeout = defaultAsyncTimeout;
        if (defaultTimeout > 0)
            try {
                return readElement(token, defaultTimeout, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                throw new RuntimeException(e);
            }

        // Untimed path: run submits the request through requestAsync1 and waits with no limit. The
        // false argument selects the read form of the element visitor, while writeElement passes
        // true.
        return new AsyncSpatialElementVisitor<T>(this, false) {
            @Override
            protected Scheduler.Job<?> requestAsync1() {
                return tree.readElement(token, this);
            }
        }.run();
    }

    @Override
    public Element<T> readElement(final SpatialToken token, final long timeout, final TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution {
        // Same request as the untimed read, but run is bounded by timeout and unit, and the method
        // declares TimeoutException for when that bound passes.
        return new AsyncSpatialElementVisitor<T>(this, false) {
            @Override
            protected Scheduler.Job<?> requestAsync1() {
                return tree.readElement(token, this);
            }
        }.run(timeout, unit);
    }

    @Override
    public Element<T> writeElement(final SpatialToken token) throws InterruptedException, SuspendExecution {
        final long defaultTimeout = defaultAsyncTimeout;
        if (defaultTimeout > 0)
            try {
                return writeElement(token, defaultTimeout, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                throw new RuntimeException(e);
            }

        // true selects the write form of the element visitor, paired with tree.writeElement as the
        // request.
        return new AsyncSpatialElementVisitor<T>(this, true) {
            @Override
            protected Scheduler.Job<?> requestAsync1() {
                return tree.writeElement(token, this);
            }
        }.run();
    }

    @Override
    public Element<T> writeElement(final SpatialToken token, final long timeout, final TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution {
        return new AsyncSpatialElementVisitor<T>(this, true) {
            @Override
            protected Scheduler.Job<?> requestAsync1() {
                return tree.writeElement(token, this);
            }
        }.run(timeout, unit);
    }

    @Override
    public ElementUpdater1<T> update(final SpatialToken token) throws InterruptedException, SuspendExecution {
        final long defaultTimeout = defaultAsyncTimeout;
        if (defaultTimeout > 0)
            try {
                return update(token, defaultTimeout, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                throw new RuntimeException(e);
            }

        // The result is an ElementUpdater1 produced by a modifying visitor that tree.update
        // receives as its callback.
        return new AsyncSpatialModifyingVisitor<T>(this) {
            @Override
            protected Scheduler.Job<?> requestAsync1() {
                return tree.update(token, this);
            }
        }.run();
    }

    @Override
    public ElementUpdater1<T> update(final SpatialToken token, final long timeout, final TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution {
        return new AsyncSpatialModifyingVisitor<T>(this) {
            @Override
            protected Scheduler.Job<?> requestAsync1() {
                return tree.update(token, this);
            }
        }.run(timeout, unit);
    }

    @Override
    public ResultSet<T> query(final SpatialQuery<? super T> query) throws InterruptedException, SuspendExecution {
        final long defaultTimeout = defaultAsyncTimeout;
        if (defaultTimeout > 0)
            try {
                return query(query, defaultTimeout, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                throw new RuntimeException(e);
            }

        // Runs before any visitor is created or request submitted.
        verifyNotInBlock();
        return new AsyncSpatialSetVisitor<T>(this) {
            @Override
            protected Scheduler.Job<?> requestAsync1() {
                return tree.query(query, this);
            }
        }.run();
    }

    @Override
    public ResultSet<T> query(final SpatialQuery<? super T> query, final long timeout, final TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution {
        verifyNotInBlock();
        // The timed run's result is cast back to ResultSet<T>; the untimed run returns it without
        // a cast.
        return (ResultSet<T>) new AsyncSpatialSetVisitor<T>(this) {
            @Override
            protected Scheduler.Job<?> requestAsync1() {
                return tree.query(query, this);
            }
        }.run(timeout, unit);
    }

    @Override
    public ResultSet<T> queryForUpdate(final SpatialQuery<? super T> queryForRead, final SpatialQuery<? super T> queryForUpdate, final boolean atomic) throws InterruptedException, SuspendExecution {
        final long defaultTimeout = defaultAsyncTimeout;
        if (defaultTimeout > 0)
            try {
                return queryForUpdate(queryForRead, queryForUpdate, atomic, defaultTimeout, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                throw new RuntimeException(e);
            }

        verifyNotInBlock();
        return new AsyncSpatialSetVisitor<T>(this) {
            @Override
            protected Scheduler.Job<?> requestAsync1() {
                // Separate queries select the elements to read and the elements to update, and
                // atomic is passed through to the tree unchanged.
                return tree.queryForUpdate(queryForRead, queryForUpdate, atomic, this);
            }
        }.run();
    }

    @Override
    public ResultSet<T> queryForUpdate(final SpatialQuery<? super T> queryForRead, final SpatialQuery<? super T> queryForUpdate, final boolean atomic, final long timeout, final TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution {
        verifyNotInBlock();
        return (ResultSet<T>) new AsyncSpatialSetVisitor<T>(this) {
            @Override
            protected Scheduler.Job<?> requestAsync1() {
                return tree.queryForUpdate(queryForRead, queryForUpdate, atomic, this);
            }
        }.run(timeout, unit);
    }

    @Override
    public ResultSet<T> transaction(final BoundedSpatialQuery<? super T> query) throws InterruptedException, SuspendExecution {
        final long defaultTimeout = defaultAsyncTimeout;
        if (defaultTimeout > 0)
            try {
                return transaction(query, defaultTimeout, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                throw new RuntimeException(e);
            }

        verifyNotInBlock();
        return new AsyncSpatialSetVisitor<T>(this) {
            @Override
            protected Scheduler.Job<?> requestAsync1() {
                return tree.transaction(query, this);
            }
        }.run();
    }

    @Override
    public ResultSet<T> transaction(final BoundedSpatialQuery<? super T> query, final long timeout, final TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution {
        verifyNotInBlock();
        return (ResultSet<T>) new AsyncSpatialSetVisitor<T>(this) {
            @Override
            protected Scheduler.Job<?> requestAsync1() {
                return tree.transaction(query, this);
            }
        }.run(timeout, unit);
    }

    @Override
    public StoreUpdater1<T> transaction() throws InterruptedException, SuspendExecution {
        final long defaultTimeout = defaultAsyncTimeout;
        if (defaultTimeout > 0)
            try {
                return transaction(defaultTimeout, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                throw new RuntimeException(e);
            }

        verifyNotInBlock();
        // The transaction visitor itself is handed to tree.transaction and is what run hands back
        // as the StoreUpdater1.
        return new AsyncSpatialTransaction<T>(this) {
            @Override
            protected Scheduler.Job<?> requestAsync1() {
                return tree.transaction(this);
            }
        }.run();
    }

    @Override
    public StoreUpdater1<T> transaction(final long timeout, final TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution {
        verifyNotInBlock();
        return (StoreUpdater1<T>) (new AsyncSpatialTransaction<T>(this) {
            @Override
            protected Scheduler.Job<?> requestAsync1() {
                return tree.transaction(this);
            }
        }.run(timeout, unit));
    }

    /////////////////////////////////////// Fast Async /////////////////////////////////////////////////////////////////
    @Override
    public SpatialToken insert(T obj, AABB bounds) throws SuspendExecution {
        // Throttling comes before submission so fiber submitters do not pile jobs far past the
        // backpressure limit; the insert is then waited on unless the caller is in a transaction
        // or in async mode.
        applyBackpressure();
        return perhapsJoin(tree.insert(obj, bounds));
    }

    @Override
    public SpatialToken insert(Transactional<? extends T> txbl, AABB bounds) throws SuspendExecution {
        applyBackpressure();
        return perhapsJoin(tree.insert(txbl, bounds));
    }

    @Override
    public Sync delete(SpatialToken token) throws SuspendExecution {
        applyBackpressure();
        // Waits for the token's own operation, such as the insert that produced it, before the
        // delete is submitted, so the delete is not sent while that operation is still pending.
        joinSync(token);
        return perhapsJoin(tree.delete(token));
    }

    @Override
    public Sync update(SpatialToken token, AABB bounds) throws SuspendExecution {
        applyBackpressure();
        // Moves the element to new bounds; the returned Sync is waited on under the same rules as
        // the other fast calls.
        return perhapsJoin(tree.update(token, bounds));
    }

    @Override
    public SpatialToken find(T obj, AABB bounds) throws SuspendExecution {
        applyBackpressure();
        // Returns a token for the matching element; as with insert, its job may already have been
        // joined by the time it is returned.
        return perhapsJoin(tree.find(obj, bounds));
    }

    @Override
    public Sync query(SpatialQuery<? super T> query, SpatialVisitor<? super T> v) throws SuspendExecution {
        applyBackpressure();
        return perhapsJoin(tree.query(query, v));
    }

    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> v) throws SuspendExecution {
        applyBackpressure();
        return perhapsJoin(tree.queryForUpdate(query, v));
    }

    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> query, boolean atomic, SpatialModifyingVisitor<? super T> v) throws SuspendExecution {
        applyBackpressure();
        // The atomic flag is forwarded to the tree unchanged, alongside the modifying visitor.
        return perhapsJoin(tree.queryForUpdate(query, atomic, v));
    }

    @Override
    public Sync join(SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> v) throws SuspendExecution {
        applyBackpressure();
        return perhapsJoin(tree.join(query, v));
    }

    @Override
    public Sync join(SpatialQuery<Object> filter, SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> v) throws SuspendExecution {
        applyBackpressure();
        // The filter is passed to the tree together with the join query and visitor, and the
        // result is joined like the other fast calls.
        return perhapsJoin(tree.join(filter, query, v));
    }

    @Override
    public <T2> Sync join(SpaceBase<T2> other, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> v) throws SuspendExecution {
        // Validation comes first, so an incompatible store fails before any throttling or cast.
        validateRTree(other, "other");
        applyBackpressure();
        // The cast assumes the other store shares this store's job result type R; only its element
        // type T2 may differ.
        return perhapsJoin(tree.join(((SpaceBaseImpl<R, T2>) other).tree, query, v));
    }

    @Override
    public <T2> Sync join(SpaceBase<T2> other, SpatialQuery<Object> filter, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> v) throws SuspendExecution {
        validateRTree(other, "other");
        applyBackpressure();
        // Same as the join above, with the filter forwarded to the tree alongside the other
        // store's tree.
        return perhapsJoin(tree.join(((SpaceBaseImpl<R, T2>) other).tree, filter, query, v));
    }

    @Override
    public Sync transaction(final BoundedSpatialQuery<? super T> query, final SpatialModifyingVisitor<? super T> v) throws SuspendExecution {
        applyBackpressure();
        // Transactional visit of the elements matched by a bounded query, throttled, submitted and
        // joined like the other fast calls.
        return perhapsJoin(tree.transaction(query, v));
    }

}
