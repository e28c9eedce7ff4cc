/*
 * Runs a spatial query over the generic tree traversal by casting each node and data item to its
 * R-tree form (RNode, RData) and handing their AABBs to the held SpatialQuery. The query's class
 * is checked once in setQuery. A FastSpatialQuery gets node and child index directly. A
 * BoundedSpatialQuery supplies bounds for the containment checks. When a node's result is ALL,
 * possiblyClone switches the visit to ALL_QUERY. Subclasses hook in through the RNode and RData
 * overloads of preCont and visitData, and any Throwable from query code is rethrown as
 * UserException.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.UserException;
import co.paralleluniverse.db.tree.Visit;

class SpatialVisit<R, T> extends Visit<R, T> implements AABounded {
    private SpatialQuery<? super T> query;
    private AABB bounds;
    /**
     * Set in setQuery so that queryContainer(node, index) picks the fast path without an
     * instanceof test per child.
     */
    private boolean fastQuery;

    SpatialVisit(SpatialQuery<? super T> query, byte mode) {
        this(query, mode, false, false);
    }

    SpatialVisit(SpatialQuery<? super T> query, byte mode, boolean hasCollection, boolean collect) {
        super(mode, hasCollection, collect);
        setQuery(query);
    }

    private void setQuery(SpatialQuery<? super T> query) {
        this.query = query;
        this.fastQuery = query instanceof FastSpatialQuery;
        // Null for an unbounded query; isBounded reports this, and both containsBounds methods
        // assert non-null, so they serve only bounded queries.
        this.bounds = query instanceof BoundedSpatialQuery ? ((BoundedSpatialQuery) query).getBounds() : null;
        // A bounded query must carry valid bounds, except NONE_QUERY.
        assert bounds == null || bounds.isValid() || (query == SpatialQueries.NONE_QUERY);
    }

    protected SpatialQuery<? super T> getQuery() {
        return query;
    }

    @Override
    public AABB getAABB() {
        return bounds;
    }

    @Override
    protected boolean isBounded() {
        return bounds != null;
    }

    @Override
    protected final boolean preCont(Scheduler.Task<R> task, Node<R, T> node, int child, LockMode lockMode) {
        return preCont(task, (RNode<R, T>) node, child, lockMode);
    }

    protected boolean preCont(Scheduler.Task<R> task, RNode<R,T> node, int child, LockMode lockMode) {
        return true;
    }

    @Override
    protected final void visitData(Scheduler.Task<R> task, Data<R, T> data) {
        // With collect set, the superclass handles the data; otherwise it goes to the RData hook,
        // which does nothing by default.
        if(collect)
            super.visitData(task, data);
        else
            visitData(task, (RData<R, T>) data);
    }
    
    protected void visitData(Scheduler.Task<R> task, RData<R, T> data) {
    }

    @Override
    protected Visit<R, T> possiblyClone(QueryResult result, Object otherId) {
        SpatialVisit<R, T> visit = (SpatialVisit<R, T>) super.possiblyClone(result, otherId);
        // Only a node whose result is ALL, under a query that is not already ALL_QUERY, switches
        // queries.
        if (result == QueryResult.ALL && query != SpatialQueries.ALL_QUERY) {
            if (visit == this) // not cloned by the superclass
                visit = clone();
            visit.setQuery(SpatialQueries.ALL_QUERY);
        }
        return visit;
    }

    @Override
    protected QueryResult queryContainer(Scheduler.Task<R> task, Node<R, T> node1) {
        RNode<R, T> node = (RNode<R, T>) node1;
        try {
            final QueryResult result = query.queryContainer(node.getAABB());
            task.record(1, "Visit", "run", "querying node's aabb %s. result: %s", node.getAABB(), result);
            return result;
        } catch (Throwable t) {
            throw new UserException(t);
        }
    }

    @Override
    protected QueryResult queryContainer(Scheduler.Task<R> task, Node<R, T> node1, int index) {
        final RNode<R, T> node = (RNode<R, T>) node1;
        try {
            if (fastQuery)
                return ((FastSpatialQuery<T>) query).queryContainer(node, index);
            else
                return query.queryContainer(node.getChildBounds1(index));
        } catch (Throwable t) {
            throw new UserException(t);
        }
    }

    @Override
    protected String getQueryId() {
        // The id is the query's class name, so two queries of the same class share an id.
        return query.getClass().getName();
    }

    @Override
    protected boolean containsBounds(Node<R, T> node1) {
        final RNode<R, T> node = (RNode<R, T>) node1;
        assert bounds != null;
        return node.getAABB().contains(bounds);
    }

    @Override
    protected boolean containsBounds(Node<R, T> node1, int index) {
        final RNode<R, T> node = (RNode<R, T>) node1;
        assert bounds != null;
        return node.childBoundsContain1(index, bounds);
    }

    @Override
    protected boolean queryData(Scheduler.Task<R> task, Data<R, T> data1) {
        final RData<R, T> data = (RData<R, T>) data1;
        // The element is fetched for write only when this task holds an X lock on its ref, and
        // accessDone runs in finally even if queryElement throws.
        final boolean forWrite = task.amHoldingX(data.getRef());
        final T elem = forWrite ? data.getForWrite(task.getJob().getStore()) : data.getForRead(task.getJob().getStore());
        try {
            return query.queryElement(data.getAABB(), elem);
        } finally {
            data.accessDone(elem);
        }
    }

    @Override
    protected SpatialVisit<R, T> clone() {
        return (SpatialVisit<R, T>) super.clone();
    }

    @Override
    public String toString() {
        return "Visit@" + Integer.toHexString(System.identityHashCode(this)) + " {"
                + "aabb: " + getAABB()
                + " query: " + query
                + " mode: " + mode
                + '}';
    }
}
