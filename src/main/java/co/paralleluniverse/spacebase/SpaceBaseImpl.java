/*
 * Implements the SpaceBase API by handing each call to the wrapped RTree, which returns a token or
 * Sync for the scheduled work. size, height and totalBounds read an accumulator the tree fills,
 * and these, clear and the element read/write calls always block with joinSync before returning.
 * Finds, inserts, deletes, updates, queries, joins and transactions go through perhapsJoin, which
 * blocks only outside a transaction, in sync mode and off fork-join threads, and otherwise returns
 * the pending token for the caller to wait on. getBounds, getElement and contains return straight
 * from the tree with no join.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.monitoring.FlightRecorder;
import co.paralleluniverse.concurrent.forkjoin.ForkJoinUtil;
import co.paralleluniverse.db.api.Sync;
import co.paralleluniverse.db.api.Transactional;
import co.paralleluniverse.db.tree.DBaseImpl;
import co.paralleluniverse.db.tree.ElementVisitor;
import co.paralleluniverse.db.tree.Scheduler;

import java.util.concurrent.atomic.AtomicInteger;

class SpaceBaseImpl<R, T> extends DBaseImpl<R, T> implements SpaceBase<T> {
    /**
     * The same instance given to super, kept with its generic types so calls need no cast; the
     * cross-tree joins read the other instance's field directly.
     */
    private final RTree<T, R> tree;

    public SpaceBaseImpl(RTree<T, R> tree) {
        super(tree);
        this.tree = tree;
    }

    // joins synchronously unless inside a transaction, in async mode, or running in a fork-join pool
    private SpatialToken perhapsJoin(SpatialToken token) {
        // Both branches return the same token; the only difference is whether its operation has
        // completed. Inside a transaction, in async mode or on a fork-join worker, the caller gets
        // it unfinished.
        if (getScheduler().getCurrentTransactionState() == null && !isAsync() && !ForkJoinUtil.inForkJoinPool()) {
            joinSync(token);
            return token;
        } else
            return token;
    }

    /**
     * The cross-tree joins cast the other SpaceBase to SpaceBaseImpl to reach its tree, so any
     * other type is rejected here with IllegalArgumentException before the cast. Null is rejected
     * too, because instanceof is false for null.
     */
    private static void validateRTree(SpaceBase spaceBase, String parameterName) {
        if (!(spaceBase instanceof SpaceBaseImpl))
            throw new IllegalArgumentException("Argument " + parameterName + " is not a compatible SpaceBase");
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
    @SuppressWarnings("unchecked")
    protected Scheduler<R> getScheduler() {
        // Only narrows the base class's scheduler to Scheduler<R> through an unchecked cast.
        return super.getScheduler();
    }

    @Override
    public int size() {
        // The tree's size operation reports through this counter; joinSync makes the read wait
        // until that operation has finished.
        final AtomicInteger counter = new AtomicInteger();
        joinSync(tree.size(counter));
        return counter.get();
    }

    public int height() {
        final AtomicInteger result = new AtomicInteger();
        joinSync(tree.height(result));
        return result.get();
    }

    public AABB totalBounds() {
        // Starts from an AABB with the tree's dimension count, which the totalBounds operation
        // then fills in.
        final AABB result = AABB.create(tree.getDimensions());
        joinSync(tree.totalBounds(result));
        return result;
    }

    public void clear() {
        // clear always waits, even inside a transaction or in async mode, unlike the mutating
        // calls below.
        joinSync(tree.clear());
    }

    // token operations
    @Override
    public AABB getBounds(SpatialToken token) {
        // Answered by the tree directly; unlike readElement and writeElement, no joinSync is
        // applied here.
        return tree.getBounds(token);
    }

    @Override
    public void readElement(SpatialToken token, ElementVisitor<T> visitor) {
        // Blocks until the visitor has run on the element, whatever the transaction or async
        // state.
        joinSync(tree.readElement(token, visitor));
    }

    @Override
    public void writeElement(SpatialToken token, ElementVisitor<T> visitor) {
        joinSync(tree.writeElement(token, visitor));
    }

    @Override
    public ElementAndBounds<T> getElement(SpatialToken token) {
        return tree.getElement(token);
    }

    @Override
    public boolean contains(SpatialToken token) {
        return tree.contains(token);
    }

    // insert/delete/update operations
    @Override
    public SpatialToken find(T obj, AABB aabb) {
        return perhapsJoin(tree.find(obj, aabb));
    }

    @Override
    public SpatialToken insert(T obj, AABB aabb) {
        // May return before the insert has run; see perhapsJoin for when it waits.
        return perhapsJoin(tree.insert(obj, aabb));
    }

    @Override
    public SpatialToken insert(Transactional<? extends T> obj, AABB aabb) {
        return perhapsJoin(tree.insert(obj, aabb));
    }

    @Override
    public Sync delete(SpatialToken token) {
        return perhapsJoin(tree.delete(token));
    }

    @Override
    public Sync update(SpatialToken token, AABB newAABB) {
        return perhapsJoin(tree.update(token, newAABB));
    }

    @Override
    public Sync update(SpatialToken token, SpatialModifyingVisitor<T> visitor) {
        return perhapsJoin(tree.update(token, visitor));
    }

    // REGULAR VISITOR, ONE-LOCK QUERIES
    @Override
    public Sync query(SpatialQuery<? super T> query, SpatialVisitor<? super T> visitor) {
        return perhapsJoin(tree.query(query, visitor));
    }

    // SET VISITOR, ONE-LOCK QUERIES
    @Override
    public Sync query(SpatialQuery<? super T> query, SpatialSetVisitor<? super T> visitor) {
        return perhapsJoin(tree.query(query, visitor));
    }

    // REGULAR VISITOR, TWO-LOCK QUERIES
    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) {
        return perhapsJoin(tree.queryForUpdate(query, visitor));
    }

    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> query, boolean atomic, SpatialModifyingVisitor<? super T> visitor) {
        return perhapsJoin(tree.queryForUpdate(query, atomic, visitor));
    }

    // SET VISITOR, TWO-LOCK QUERIES
    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> queryForRead, SpatialQuery<? super T> queryForUpdate, boolean atomic, SpatialSetVisitor<? super T> visitor) {
        return perhapsJoin(tree.queryForUpdate(queryForRead, queryForUpdate, atomic, visitor));
    }

    @Override
    public Sync join(SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) {
        return perhapsJoin(tree.join(query, visitor));
    }

    @Override
    public Sync join(SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) {
        return perhapsJoin(tree.join(region, query, visitor));
    }

    @Override
    public <T2> Sync join(SpaceBase<T2> other, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) {
        validateRTree(other, "other");
        // Passes the other instance's tree, validated above; the raw cast means the two element
        // types need not match.
        return perhapsJoin(tree.join(((SpaceBaseImpl) other).tree, query, visitor));
    }

    @Override
    public <T2> Sync join(SpaceBase<T2> other, SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) {
        validateRTree(other, "other");
        return perhapsJoin(tree.join(((SpaceBaseImpl) other).tree, region, query, visitor));
    }

    @Override
    public Sync transaction(SpatialTransaction<? super T> transaction) {
        return perhapsJoin(tree.transaction(transaction));
    }

    @Override
    public Sync transaction(BoundedSpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) {
        return perhapsJoin(tree.transaction(query, visitor));
    }

    @Override
    public Sync transaction(BoundedSpatialQuery<? super T> query, SpatialSetVisitor<? super T> visitor) {
        return perhapsJoin(tree.transaction(query, visitor));
    }
}
