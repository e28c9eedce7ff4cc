/*
 * Adapts an RTree to the fiber-aware SpaceBase interface, forwarding each call to the tree and
 * deciding whether the caller waits for the scheduler job the tree returns. Job-style calls first
 * run applyBackpressure, which may sleep a fiber while too many jobs are pending, then pass the
 * tree's token or Sync to perhapsJoin. Counting and bounds queries give the tree an AtomicInteger
 * or AABB to fill, and join before reading it. Page-based calls subclass a visitor whose
 * requestAsync issues the tree call; untimed forms switch to timed ones when defaultAsyncTimeout
 * is positive.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.common.monitoring.FlightRecorder;
import co.paralleluniverse.db.api.Transactional;
import co.paralleluniverse.db.quasar.DBaseImpl;
import co.paralleluniverse.db.quasar.Sync;
import co.paralleluniverse.db.quasar.TXN;
import co.paralleluniverse.db.tree.ForkJoinScheduler;
import co.paralleluniverse.db.tree.Scheduler.Job;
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

class SpaceBaseImpl<R, T> extends DBaseImpl<R, T> implements SpaceBase<T> {
    /**
     * Volatile so a value set through setDefaultTimeoutMillis on one strand is seen by others;
     * each untimed method reads it once into a local so the positive check and the timeout passed
     * on agree.
     */
    private volatile long defaultAsyncTimeout = -1; // a value <= 0 means no default timeout
    private final RTree<T, R> tree;
    /**
     * Pending-job limit copied from the scheduler in the constructor; applyBackpressure throttles
     * only while it is positive.
     */
    private final int queueBackpressure;

    public SpaceBaseImpl(RTree<T, R> rTree) {
        super(rTree);

        this.tree = rTree;
        this.queueBackpressure = super.getScheduler().getQueueBackpressure();

    }

    @Override
    protected Sync perhapsJoin(Sync sync) throws SuspendExecution {
        return super.perhapsJoin(sync);
    }

    /**
     * Returns the token unchanged in every case and only decides whether to wait first. It skips
     * waiting when a transaction is active on the scheduler, when isAsync() is true, or when the
     * tree has no job for the token; otherwise it blocks in joinSync(Job) until that job finishes.
     */
    SpatialToken perhapsJoin(SpatialToken res) throws SuspendExecution {
        if (getScheduler().getCurrentTransactionState() != null)
            return res;

        if (isAsync())
            return res;
        final Job j = RTree.getJob(res);
        if (j == null)
            return res;
        joinSync(j);
        return res;
    }

    @Override
    protected void joinSync(Sync sync) throws SuspendExecution {
        super.joinSync(sync);
    }

    @Override
    protected void joinSync(Job<R> job) throws SuspendExecution {
        super.joinSync(job);
    }

    /**
     * Waits for a token to be complete: returns at once if it is already done, otherwise joins the
     * tree job behind it when there is one and then waits on the token itself. Unlike perhapsJoin
     * it waits even inside a transaction or in async mode.
     */
    protected void joinSync(SpatialToken res) throws SuspendExecution {
        if (res.isDone())
            return;

        final Job j = RTree.getJob(res);
        if (j != null) {
            joinSync(j);
        }

        try {
            // Runs after the job join, and also when no job was found, so the token's own
            // completion is always awaited; an interrupt is rethrown wrapped in an unchecked
            // RuntimeException.
            res.join();

        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Throttles only fibers, and only when the limit is positive. It has two phases. For example,
     * with a limit of 100, it sleeps 5 ms at a time while more than 1000 jobs are pending, then 1
     * ms at a time until 100 or fewer remain. An interrupt ends the wait early, and the fiber
     * stays interrupted.
     */
    void applyBackpressure() throws SuspendExecution {
        final int bp = queueBackpressure;
        // A null current fiber means a plain thread is calling, which is never slept here.
        if (bp > 0 && Fiber.currentFiber() != null) {
            try {
                // Both loops check the interrupt flag before each sleep, so a strand already
                // interrupted on entry skips them entirely.
                while (!Strand.currentStrand().isInterrupted() && bp > 0 && getScheduler().numPending() > 10 * bp)
                    Strand.sleep(5);
                while (!Strand.currentStrand().isInterrupted() && bp > 0 && getScheduler().numPending() > bp)
                    Strand.sleep(1);
            } catch (InterruptedException e) {
                Strand.currentStrand().interrupt();
            }
        }
    }

    @Override
    protected void setCurrentBlock(TXN<T> t) {
        super.setCurrentBlock(t);
    }

    /**
     * Rejects any SpaceBase that is not a SpaceBaseImpl so the join methods can cast it and reach
     * its tree; name only labels the argument in the exception message.
     */
    private static void validateRTree(SpaceBase sb, String name) {
        if (!(sb instanceof SpaceBaseImpl))
            throw new IllegalArgumentException("Argument " + name + " is not a compatible SpaceBase");

    }

    @Override
    public RTree<T, R> getTree() {
        return tree;
    }

    // <editor-fold defaultstate="collapsed" desc="Maintenance and Utilities">
    @Override
    protected FlightRecorder getFlightRecorder() {
        return getScheduler().getFlightRecorder();
    }

    /**
     * Final, with the ForkJoinScheduler type on which the constructor, perhapsJoin and
     * applyBackpressure call getQueueBackpressure, getCurrentTransactionState and numPending.
     */
    @Override
    protected final ForkJoinScheduler<R, ?> getScheduler() {
        return super.getScheduler();
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Queries">
    @Override
    public void setDefaultTimeoutMillis(long timeout) {
        // Not validated; zero or a negative value turns off the switch from untimed to timed
        // calls.
        this.defaultAsyncTimeout = timeout;
    }

    @Override
    public long getDefaultTimeoutMillis() {
        return defaultAsyncTimeout;
    }

    // <editor-fold defaultstate="collapsed" desc="Sync Queries">
    @Override
    public int size() throws SuspendExecution {
        // The tree's size job fills count; joining first makes sure that job has finished, so the
        // value read is its final one.
        final AtomicInteger count = new AtomicInteger();
        joinSync(tree.size(count));
        return count.get();
    }

    public int height() throws SuspendExecution {
        final AtomicInteger h = new AtomicInteger();
        // Same pattern as size, with the job writing the height into h before it is read.
        joinSync(tree.height(h));
        return h.get();
    }

    public AABB totalBounds() throws SuspendExecution {
        // Starts as an AABB with the tree's dimension count and is filled in by the totalBounds
        // job before being returned.
        final AABB aabb = AABB.create(tree.getDimensions());
        joinSync(tree.totalBounds(aabb));
        return aabb;
    }

    public void clear() throws SuspendExecution {
        // Blocks until the clear job is done, even in async mode or inside a transaction, since it
        // uses joinSync rather than perhapsJoin.
        joinSync(tree.clear());
    }

    /**
     * These token lookups call the tree directly, with no backpressure and no join.
     */
    @Override
    public AABB getBounds(SpatialToken token) {
        return tree.getBounds(token);
    }

    @Override
    @Deprecated
    @SuppressWarnings("deprecation")
    public ElementAndBounds<T> getElement(SpatialToken token) {
        return tree.getElement(token);
    }

    @Override
    public boolean contains(SpatialToken token) {
        return tree.contains(token);
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Async Queries">
    // <editor-fold defaultstate="collapsed" desc="Pagebased pattern">
    @Override
    public Element<T> readElement(final SpatialToken token) throws InterruptedException, SuspendExecution {
        // Reads the default timeout once; when positive, e.g. 500, the call becomes
        // readElement(token, 500, MILLISECONDS) and an expiry is rethrown as a RuntimeException
        // because this signature declares no TimeoutException.
        final long defTO = defaultAsyncTimeout;
        if (defTO > 0) {
            try {
                return readElement(token, defTO, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                throw new RuntimeException(ex);
            }
        }

        // The visitor's requestAsync issues the tree read, and run() then waits with no time
        // limit. The false flag is what differs from writeElement, which passes true.
        return new AsyncSpatialElementVisitor<T>(this, false) {
            @Override
            protected Job<?> requestAsync() {
                return tree.readElement(token, this);
            }
        }.run();
    }

    @Override
    public Element<T> readElement(final SpatialToken token, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution {

        // Same visitor as the untimed form, but run(timeout, unit) lets a TimeoutException reach
        // the caller.
        return new AsyncSpatialElementVisitor<T>(this, false) {
            @Override
            protected Job<?> requestAsync() {
                return tree.readElement(token, this);
            }
        }.run(timeout, unit);
    }

    @Override
    public Element<T> writeElement(final SpatialToken token) throws InterruptedException, SuspendExecution {
        // Follows the same default-timeout switch as readElement.
        final long defTO = defaultAsyncTimeout;
        if (defTO > 0) {
            try {
                return writeElement(token, defTO, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                throw new RuntimeException(ex);
            }
        }

        return new AsyncSpatialElementVisitor<T>(this, true) {
            @Override
            protected Job<?> requestAsync() {
                return tree.writeElement(token, this);
            }
        }.run();
    }

    @Override
    public Element<T> writeElement(final SpatialToken token, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution {

        return new AsyncSpatialElementVisitor<T>(this, true) {
            @Override
            protected Job<?> requestAsync() {
                return tree.writeElement(token, this);
            }
        }.run(timeout, unit);
    }

    @Override
    public ElementUpdater1<T> update(final SpatialToken token) throws InterruptedException, SuspendExecution {
        final long defTO = defaultAsyncTimeout;
        if (defTO > 0) {
            try {
                return update(token, defTO, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                throw new RuntimeException(ex);
            }
        }

        // Builds a modifying visitor that requests tree.update for the token; what run() yields is
        // returned as the ElementUpdater1.
        return new AsyncSpatialModifyingVisitor<T>(this) {
            @Override
            protected Job<?> requestAsync() {
                return tree.update(token, this);
            }
        }.run();
    }

    @Override
    public ElementUpdater1<T> update(final SpatialToken token, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution {
        return new AsyncSpatialModifyingVisitor<T>(this) {
            @Override
            protected Job<?> requestAsync() {
                return tree.update(token, this);
            }
        }.run(timeout, unit);
    }

    @Override
    public ResultSet<T> query(final SpatialQuery<? super T> query) throws InterruptedException, SuspendExecution {
        final long defTO = defaultAsyncTimeout;
        if (defTO > 0) {
            try {
                return query(query, defTO, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                throw new RuntimeException(ex);
            }
        }

        // On the default-timeout path this check runs inside the timed overload instead, so every
        // path checks once before any job is issued.
        verifyNotInBlock();
        return new AsyncSpatialSetVisitor<T>(this) {
            @Override
            protected Job<?> requestAsync() {
                // The same visitor object is passed for both of the tree's callback parameters.
                return tree.query(query, this, this);
            }
        }.run();
    }

    @Override
    public ResultSet<T> query(final SpatialQuery<? super T> query, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution {
        verifyNotInBlock();
        return new AsyncSpatialSetVisitor<T>(this) {
            @Override
            protected Job<?> requestAsync() {
                return tree.query(query, this, this);
            }
        }.run(timeout, unit);
    }

    @Override
    public ResultSet<T> queryForUpdate(final SpatialQuery<? super T> queryForRead, final SpatialQuery<? super T> queryForUpdate, final boolean atomic) throws InterruptedException, SuspendExecution {
        final long defTO = defaultAsyncTimeout;
        if (defTO > 0) {
            try {
                return queryForUpdate(queryForRead, queryForUpdate, atomic, defTO, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                throw new RuntimeException(ex);
            }
        }

        verifyNotInBlock();
        // Like query, but the tree call takes separate read and update queries plus the atomic
        // flag.
        return new AsyncSpatialSetVisitor<T>(this) {
            @Override
            protected Job<?> requestAsync() {
                return tree.queryForUpdate(queryForRead, queryForUpdate, atomic, this, this);
            }
        }.run();
    }

    @Override
    public ResultSet<T> queryForUpdate(final SpatialQuery<? super T> queryForRead, final SpatialQuery<? super T> queryForUpdate, final boolean atomic, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution {
        verifyNotInBlock();
        return new AsyncSpatialSetVisitor<T>(this) {
            @Override
            protected Job<?> requestAsync() {
                return tree.queryForUpdate(queryForRead, queryForUpdate, atomic, this, this);
            }
        }.run(timeout, unit);
    }

    /**
     * Takes a BoundedSpatialQuery and requests tree.transaction rather than tree.query, otherwise
     * mirroring query.
     */
    @Override
    public ResultSet<T> transaction(final BoundedSpatialQuery<? super T> query) throws InterruptedException, SuspendExecution {
        final long defTO = defaultAsyncTimeout;
        if (defTO > 0) {
            try {
                return transaction(query, defTO, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                throw new RuntimeException(ex);
            }
        }

        verifyNotInBlock();
        return new AsyncSpatialSetVisitor<T>(this) {
            @Override
            protected Job<?> requestAsync() {
                return tree.transaction(query, this, this);
            }
        }.run();
    }

    @Override
    public ResultSet<T> transaction(final BoundedSpatialQuery<? super T> query, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution {
        verifyNotInBlock();
        return new AsyncSpatialSetVisitor<T>(this) {
            @Override
            protected Job<?> requestAsync() {
                return tree.transaction(query, this, this);
            }
        }.run(timeout, unit);
    }

    @Override
    public StoreUpdater1<T> transaction() throws InterruptedException, SuspendExecution {
        final long defTO = defaultAsyncTimeout;
        if (defTO > 0) {
            try {
                return transaction(defTO, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                throw new RuntimeException(ex);
            }
        }

        verifyNotInBlock();
        // The no-query transaction returns an AsyncSpatialTransaction, whose run() result serves
        // as the StoreUpdater1.
        return new AsyncSpatialTransaction<T>(this) {
            @Override
            protected Job<?> requestAsync() {
                return tree.transaction(this);
            }
        }.run();
    }

    @Override
    public StoreUpdater1<T> transaction(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution {
        verifyNotInBlock();
        return new AsyncSpatialTransaction<T>(this) {
            @Override
            protected Job<?> requestAsync() {
                return tree.transaction(this);
            }
        }.run(timeout, unit);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Async Job">
    @Override
    public SpatialToken insert(T element, AABB bounds) throws SuspendExecution {
        // Throttling comes before the tree call, so a fiber sleeps before adding another job
        // rather than after.
        applyBackpressure();
        return perhapsJoin(tree.insert(element, bounds));
    }

    @Override
    public SpatialToken insert(Transactional<? extends T> element, AABB bounds) throws SuspendExecution {
        applyBackpressure();
        return perhapsJoin(tree.insert(element, bounds));
    }

    @Override
    public Sync delete(SpatialToken token) throws SuspendExecution {
        applyBackpressure();
        // Waits for the token's pending work first, bypassing perhapsJoin's transaction and async
        // checks, so the delete is issued only against a completed token.
        joinSync(token); // this internally blocks
        // The delete job's Sync then goes through perhapsJoin like the other job-style calls.
        return perhapsJoin(tree.delete(token));
    }

    @Override
    public Sync update(SpatialToken token, AABB bounds) throws SuspendExecution {
        applyBackpressure();
        return perhapsJoin(tree.update(token, bounds));
    }

    @Override
    public SpatialToken find(T element, AABB bounds) throws SuspendExecution {
        applyBackpressure();
        return perhapsJoin(tree.find(element, bounds));
    }

    @Override
    public Sync query(SpatialQuery<? super T> query, SpatialVisitor<? super T> visitor) throws SuspendExecution {
        applyBackpressure();
        return perhapsJoin(tree.query(query, visitor));
    }

    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) throws SuspendExecution {
        applyBackpressure();
        return perhapsJoin(tree.queryForUpdate(query, visitor));
    }

    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> query, boolean atomic, SpatialModifyingVisitor<? super T> visitor) throws SuspendExecution {
        applyBackpressure();
        return perhapsJoin(tree.queryForUpdate(query, atomic, visitor));
    }

    @Override
    public Sync join(SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) throws SuspendExecution {
        applyBackpressure();
        return perhapsJoin(tree.join(query, visitor));
    }

    @Override
    public Sync join(SpatialQuery<Object> sourceQuery, SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) throws SuspendExecution {
        applyBackpressure();
        return perhapsJoin(tree.join(sourceQuery, query, visitor));
    }

    @Override
    public <T2> Sync join(SpaceBase<T2> other, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) throws SuspendExecution {
        // Validation runs before backpressure, so an incompatible argument fails without the
        // caller ever being slept.
        validateRTree(other, "other");
        applyBackpressure();
        // After validateRTree the cast cannot fail; the other store's tree is passed to this
        // tree's join.
        return perhapsJoin(tree.join(((SpaceBaseImpl) other).tree, query, visitor));
    }

    @Override
    public <T2> Sync join(SpaceBase<T2> other, SpatialQuery<Object> sourceQuery, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) throws SuspendExecution {
        validateRTree(other, "other");
        applyBackpressure();
        return perhapsJoin(tree.join(((SpaceBaseImpl) other).tree, sourceQuery, query, visitor));
    }

    @Override
    public Sync transaction(BoundedSpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) throws SuspendExecution {
        applyBackpressure();
        // A bounded transaction with a caller-supplied visitor follows the same
        // throttle-then-perhapsJoin pattern.
        return perhapsJoin(tree.transaction(query, visitor));
    }

    // </editor-fold>
    // </editor-fold>
}
