/*
 * Runs a spatial join as a scheduled operation over pairs of tree objects. For two tree objects it
 * first drops the pair unless both boxes meet the range query and the join predicate, then pairs
 * the node's children with the other node's children or with the other data entry, keeping pairs
 * that pass both tests and scheduling each as a new join step under shared locks. For two data
 * entries it reads both elements, tests them with the query and hands matches to visitData. The
 * fast query forms, when present, let the query inspect node entries directly instead of their
 * bounds.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.UserException;

/**
 * Spatial join operation
 *
 */
class Join<R, T, R2, T2> extends SpatialJoinOperation<R, T, R2, T2> {
    private final SpatialQuery region;
    private final SpatialJoinQuery<? super T, ? super T2> query;

    public Join(SpatialQuery region, SpatialJoinQuery<? super T, ? super T2> query) {
        this.region = region;
        this.query = query;
    }

    @Override
    public AABB getAABB() {
        if (region instanceof BoundedSpatialQuery)
            return ((BoundedSpatialQuery) region).getBounds();
        return null;
    }

    private boolean any(QueryResult qr) {
        assert qr != null;
        // Only SOME or ALL count as overlap; any other result excludes the box.
        return qr == QueryResult.SOME | qr == QueryResult.ALL;
    }

    @Override
    public void run(Scheduler.Task<R> task, AbstractReferencedObject<R> _o1, AbstractReferencedObject<R2> _o2,
            final boolean sameTree) {
        final boolean fastRegion = region instanceof FastSpatialQuery;
        final boolean fastQuery = query instanceof FastJoinQuery;

        // check if join candidate
        AbstractReferencedObject<?> o1 = _o1;
        AbstractReferencedObject<?> o2 = _o2;
        final AABounded ao1 = (AABounded)o1;
        final AABounded ao2 = (AABounded)o2;
        try {
            // Errors thrown by the user's query are wrapped in UserException; a pair failing any
            // test ends this step with nothing scheduled.
            if (!any(region.queryContainer(ao1.getAABB())) || !any(region.queryContainer(ao2.getAABB())) || !(query.join(ao1.getAABB(), ao2.getAABB())))
                return;
        } catch (Throwable t) {
            throw new UserException(t);
        }

        // reverse records that the node arrived second, so later calls can restore the original
        // first/second order expected by the query and the scheduler.
        final boolean reverse = !(o1 instanceof RNode); // swap roles so that the node comes first
        if (reverse) {
            AbstractReferencedObject<?> tmp = o1;
            o1 = o2;
            o2 = tmp;
        }
        final RNode node1 = (RNode) o1;
        
        // When reversed, the node came from the second position, so it is walked with the join
        // iterator rather than the main one.
        final Node.Iterator<?, ?> it = getIterator1(task, reverse);
        while (it.hasNext()) {
            final int i = it.next();
            final RNode ni = (RNode) it.node();

            if (!queryContainer(ni, it.child(), fastRegion))
                continue;

            if (o2 instanceof RNode) { // inner joined with tree
                final RNode<R2, T2> node2 = ((RNode<R2, T2>) o2);
                // In a self join of a node with itself, starting at i visits each unordered pair
                // once. A data child starts one past itself, so i=2 data starts at 3, while an
                // inner child starts at 2 because its subtree can still hold matching pairs.
                final int startIndex = sameTree && node1.getRef().equals(node2.getRef()) ? i + (it.node().isData1(it.child()) ? 1 : 0) : 0;
                final Node.Iterator<?, ?> jt = getIterator2(task, startIndex);
                while (jt.hasNext()) {
                    final int j = jt.next();

                    final RNode nj = (RNode) jt.node();

                    if (join(ni, it.child(), nj, jt.child(), fastQuery)) {
                        if (queryContainer(nj, jt.child(), fastRegion))
                            cont(task, node1, i, node2, j);
                    }
                }
            } else { // inner joined with data
                if (join(ni, it.child(), ((AABounded) o2).getAABB(), fastQuery, reverse)) {
                    cont(task, node1, i, o2, reverse);
                }
            }
        }
    }

    @Override
    public void run(Scheduler.Task<R> task, final RData<R, T> data1, final RData<R2, T2> data2) {
        // leaf / leaf join
        boolean res = false;
        // The first element comes from the job's own store.
        final T elem1 = data1.getForRead(task.getJob().getStore());
        final AABB elemAABB1 = data1.getAABB();
        // The second element is read from the other tree's store, which a join task holds.
        final T2 elem2 = data2.getForRead(task.<R2>getOtherStore());
        final AABB elemAABB2 = data2.getAABB();

        try {
            res = query.joinElements(elemAABB1, elem1, elemAABB2, elem2);
        }
        catch (Throwable t) {
            throw new UserException(t);
        }
        finally {
            // The nested finally releases the second element even if releasing the first throws.
            try {
                data1.accessDone(elem1);
            }
            finally {
                data2.accessDone(elem2);
            }
        }

        if (res) {
            task.record(1, "Join", "run", "%s calling visitor on %s, %s.", this, data1.getRef(), data2.getRef());
            visitData(task, data1, data2);
        }
    }

    /**
     * Called for each matching pair; subclasses override it, and the base version does nothing.
     */
    protected void visitData(Scheduler.Task<R> task, final RData<R, T> data1, final RData<R2, T2> data2) {
    }

    private boolean queryContainer(RNode<?, ?> node, int child, boolean fastRegion) {
        QueryResult qr;
        if (fastRegion) {
            // The fast form lets the region test the node entry directly, without reading its
            // bounds.
            qr = ((FastSpatialQuery) region).queryContainer(node, child);
        } else {
            final AABB childBounds = node.getChildBounds1(child);
            try {
                qr = region.queryContainer(childBounds);
            } catch (Throwable t) {
                throw new UserException(t);
            }
        }
        return any(qr);
    }

    private boolean join(RNode<?, ?> node1, int child1, RNode<?, ?> node2, int child2, boolean fastQuery) {
        if (fastQuery)
            return ((FastJoinQuery) query).join(node1, child1, node2, child2);

        return join(node1.getChildBounds1(child1), node2.getChildBounds1(child2), false);
    }

    private boolean join(RNode<?, ?> node, int child, AABB aabb, boolean fastQuery, boolean reverse) {
        // The fast form takes the first tree's box first, so it fits only when the node is from
        // the second tree.
        if (fastQuery && reverse)
            return ((FastJoinQuery) query).join(aabb, node, child);

        // The slow path passes reverse on so the boxes are swapped back into first-tree,
        // second-tree order.
        return join(node.getChildBounds1(child), aabb, reverse);
    }

    private boolean join(AABB aabb1, AABB aabb2, boolean reverse) {
        if (reverse) {
            AABB tmp = aabb1;
            aabb1 = aabb2;
            aabb2 = tmp;
        }
        try {
            return query.join(aabb1, aabb2);
        } catch (Throwable t) {
            throw new UserException(t);
        }
    }

    private Node.Iterator<?, ?> getIterator1(Scheduler.Task<R> task, boolean reverse) {
        return reverse ? task.joinNodeIterator(0) : task.nodeIterator(0);
    }

    private Node.Iterator<?, ?> getIterator2(Scheduler.Task<R> task, int startIndex) {
        return task.joinNodeIterator(startIndex);
    }

    @SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
    private <R2> void cont(Scheduler.Task<R> task, RNode node1, int child, RNode node2, int index2) {
        task.scheduleJoin(node1, child, LockMode.S, node2, index2, LockMode.S, this);
    }

    private <R2> void cont(Scheduler.Task<R> task, RNode node, int child, AbstractReferencedObject o2, boolean reverse) {
        // The data entry goes back into the first slot when reversed, so the scheduled step keeps
        // the trees in their original order.
        if (!reverse)
            task.scheduleJoin(node, child, LockMode.S, o2, 0, LockMode.S, this);
        else
            task.scheduleJoin(o2, 0, LockMode.S, node, child, LockMode.S, this);
    }

    @Override
    public String toString() {
        return "Join@" + Integer.toHexString(System.identityHashCode(this)) + "{"
                + "region: " + region
                + " query: " + query
                + '}';
    }
}
