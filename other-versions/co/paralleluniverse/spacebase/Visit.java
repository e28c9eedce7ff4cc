/*
 * Walks the tree for a spatial query, forwarding each matching child to the scheduler under a lock
 * mode chosen from the visit's mode, and finally tests data entries. run on a node tests the
 * node's whole box first, then each child. It schedules either this visit or a clone for every
 * SOME or ALL child, and when a child matches entirely the clone switches to ALL_QUERY so deeper
 * levels skip testing. When more than one child matches, or a bounded query fails to narrow to
 * exactly one child, the visit bifurcates. In serializable and exclusive modes, bifurcating first
 * upgrades the task's node locks to X before the task forks. With collect set, init creates the
 * collection, visitData keeps matched data locked inside it, and done or doneExceptionally unlocks
 * all of it. Subclasses can hook into preCont and createArgForChild.
 */
package co.paralleluniverse.spacebase;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * @param <T> data type
 */
class Visit<R, T> extends Scheduler.Operation<R, T> implements Cloneable {
    /**
     * Modes are compared by order: run treats mode >= MODE_SERIALIZABLE_FOR_READ (4, 6 and 7) as
     * the serializable group. The lock switch in run handles only 1 to 4, 6 and 7; any other value
     * reaches its default and throws.
     */
    public static final byte MODE_READONLY = 1;
    public static final byte MODE_LOCK_DATA = 2;
    public static final byte MODE_FOR_UPDATE = 3;
    public static final byte MODE_SERIALIZABLE_FOR_READ = 4;
    public static final byte MODE_SERIALIZABLE = 6;
    public static final byte MODE_EXCLUSIVE = 7;
    private SpatialQuery<? super T> query;
    private final byte mode;
    private final boolean collect;
    private Object arg;
    private boolean bifurcated = false;
    private Collection<Object> collection;

    Visit(SpatialQuery<? super T> query, byte mode) {
        this(query, mode, false);
    }

    Visit(SpatialQuery<? super T> query, byte mode, boolean collect) {
        assert mode >= MODE_READONLY && mode <= MODE_EXCLUSIVE;
        // Collected data stays locked until the visit finishes. Collection is therefore allowed
        // only in read-only mode (1) or in modes 4, 6 and 7; modes 2 and 3 are rejected.
        if (collect && mode > MODE_READONLY && mode < MODE_SERIALIZABLE_FOR_READ)
            throw new IllegalArgumentException("Collecting Visits that are not read-only must be serializable or exclusive");
        this.query = query;
        this.mode = mode;
        this.arg = null;
        this.collect = collect;
    }

    @Override
    public AABB getAABB() {
        // Returns null for a query that does not expose a bounding box.
        if (query instanceof AABBoundedQuery)
            return ((AABBoundedQuery) query).getAABB();
        else
            return null;
    }

    @Override
    public boolean init(Scheduler.Task<R> task) {
        if (collect) {
            this.collection = task.getJob().getScheduler().createCollection();
        }
        return true;
    }

    @Override
    public void run(final Scheduler.Task<R> task, final RNode<R, T> node) {
        final boolean fastQuery = query instanceof FastSpatialQuery;
        final boolean boundedQuery = query instanceof BoundedSpatialQuery;

        // If the node's whole box gives NONE, no child is examined or scheduled.
        SpatialQuery.Result res = queryContainer(node.getAABB()); // careful: this is a query for the node's entire aabb, and not just the relevant children.
        task.record(1, "Visit", "run", "querying node's aabb %s. result: %s", node.getAABB(), res);
        if (res == SpatialQuery.Result.NONE) {
            // we're done with this node
            task.record(1, "Visit", "run", "node failed query. done.");
            return;
        }

        // This local flag decides whether this node bifurcates. The field is updated only at the
        // end, after the children have been scheduled.
        boolean bifurcated = this.bifurcated;
        int boundedMatches = 0;
        int matches = 0;
        final AABB bounds = boundedQuery ? ((BoundedSpatialQuery) query).getBounds() : null;
        // Invalid bounds end the visit at this node with nothing scheduled.
        if (bounds != null && !bounds.isValid())
            return;
        try {
            // In serializable modes, a bounded query whose bounds reach beyond the node's box
            // bifurcates at once, which is asserted to happen only at the root. If the check
            // throws IKnowWhatImDoing, the flag keeps its previous value.
            if (!bifurcated && boundedQuery && !node.getAABB().contains(bounds) && mode >= MODE_SERIALIZABLE_FOR_READ) {
                assert node.isRoot();
                bifurcated = true;
            }
        } catch (IKnowWhatImDoing ex) {
        }
        // ALL at node level means every child matches, so the per-child queries are skipped.
        final boolean all = res == SpatialQuery.Result.ALL;
        final RNode.Iterator<R, T> it = task.nodeIterator();
        while (it.hasNext()) {
            final int i = it.next();
            final SpatialQuery.Result result;
            if (all)
                result = SpatialQuery.Result.ALL;
            else
                result = queryContainer(it.node(), it.child(), fastQuery);

            if (mode >= MODE_SERIALIZABLE_FOR_READ) {
                // Counts children whose bounds contain the query bounds, stopping at 2, because
                // run only needs to know whether exactly one child does.
                if (boundedQuery && result != SpatialQuery.Result.NONE && !bifurcated && boundedMatches < 2)  // need to be careful here because if bifurcated == true we don't want to query
                    if (it.node().childBoundsContain1(it.child(), bounds))
                        boundedMatches++;
            }

            if (result == SpatialQuery.Result.SOME || result == SpatialQuery.Result.ALL) {
                matches++;

                final boolean isData = it.node().isData1(it.child());

                final LockMode lockMode;
                // READONLY takes S everywhere, and LOCK_DATA takes X on data and S on nodes.
                // FOR_UPDATE and SERIALIZABLE take P and finalize the current lock to X before
                // moving into data. SERIALIZABLE_FOR_READ takes S on data and P on nodes, and
                // EXCLUSIVE takes X.
                switch (mode) {
                    case MODE_READONLY:
                        lockMode = LockMode.S;
                        break;
                    case MODE_LOCK_DATA:
                        lockMode = isData ? LockMode.X : LockMode.S;
                        break;
                    case MODE_FOR_UPDATE:
                        if (isData)
                            task.finalizeLock(LockMode.X);
                        lockMode = LockMode.P;
                        break;
                    case MODE_SERIALIZABLE_FOR_READ:
                        lockMode = isData ? LockMode.S : LockMode.P;
                        break;
                    case MODE_SERIALIZABLE:
                        if (isData)
                            task.finalizeLock(LockMode.X);
                        lockMode = LockMode.P;
                        break;
                    case MODE_EXCLUSIVE:
                        lockMode = LockMode.X;
                        break;
                    default:
                        throw new AssertionError("Unknown mode: " + mode);
                }

                // A clone carrying ALL_QUERY lets every descendant skip its tests. If the query
                // already is ALL_QUERY, the ordinary path is taken instead.
                if (result == SpatialQuery.Result.ALL && query != SpatialQueries.ALL_QUERY)
                    cont(task, node, i, lockMode, SpatialQueries.ALL_QUERY, it);
                else
                    cont(task, node, i, lockMode, it);
            }
        }

        // Example: two matching children set bifurcated. A bounded query with exactly one child
        // that contains its bounds stays on a single path, while zero such children also
        // bifurcates.
        if (matches > 1 || (boundedQuery && boundedMatches != 1)) {// we can have 0 if our search is bounded and there was a borderline match (data partially overlapping containing node, but not bounded data)
            if (Debug.isDebug())
                task.record(1, "Visit", "run", "bifurcating - matches: %d boundedQuery: %b boundedMatches: %d", matches, boundedQuery, boundedMatches);
            bifurcated = true;
        }

        if (bifurcated && !this.bifurcated) {
            // bifurcate
            task.record(1, "Visit", "run", "bifurcating.");

            // Only modes 4, 6 and 7 upgrade: the current node's lock is finalized to X first, then
            // every node lock the task holds, and only after that does the task fork.
            if (mode >= MODE_SERIALIZABLE_FOR_READ) {
                // 1. upgrade all S locks (on nodes) to X
                task.finalizeLock(LockMode.X); // for the node we're on
                task.upgradeAllNodeLocksToX();
            }
            // 2. fork (duh)
            task.bifurcate();

            // The field is set only when bifurcation starts at this node, so a visit that is
            // already bifurcated never forks again.
            this.bifurcated = bifurcated; // then propagate the bifurcated state (if it came from outside this method) to children
        }
    }

    private SpatialQuery.Result queryContainer(final AABB aabb) {
        // Any throwable from user query code is wrapped in UserException, keeping it apart from
        // the tree's own failures.
        try {
            return query.queryContainer(aabb);
        } catch (Throwable t) {
            throw new UserException(t);
        }
    }

    private SpatialQuery.Result queryContainer(RNode<R, T> node, int child, boolean fastQuery) {
        try {
            // A FastSpatialQuery tests the child straight from the node, without first fetching
            // its bounds through getChildBounds1.
            if (fastQuery)
                return ((FastSpatialQuery) query).queryContainer(node, child);
            else
                return query.queryContainer(node.getChildBounds1(child));
        } catch (Throwable t) {
            throw new UserException(t);
        }
    }

    @Override
    public final void run(Scheduler.Task<R> task, Data<R, T> data) {
        final AABB elemAABB = data.getAABB();
        boolean res;
        try {
            // The element test runs on the entry's box and its payload; only true leads to
            // visitData.
            res = query.queryElement(elemAABB, data.getData());
        } catch (final Throwable t) {
            throw new UserException(t);
        }
        if (res) {
            task.record(1, "Visit", "run", "Visit %s calling visitor.", data.getRef());
            visitData(task, data);
        }
    }

    protected void visitData(Scheduler.Task<R> task, Data<R, T> data) {
        if (collect) { // the data is locked
            // dontUnlockData keeps the data locked and returns a descriptor, which is stored so
            // that doneExceptionally can release it later. If IKnowWhatImDoing is thrown, nothing
            // is added.
            try {
                collection.add(task.dontUnlockData());
            } catch (IKnowWhatImDoing ex) {
            }
        }
    }

    @Override
    public void done(final Scheduler.Task<R> task) {
        // Normal completion goes through the same unlock path with a null error, so
        // super.doneExceptionally runs before super.done.
        doneExceptionally(task, null);
        super.done(task);
    }

    @Override
    public void doneExceptionally(final Scheduler.Task<R> task, final Throwable e) {
        // Releases every data lock that visitData retained, then defers to the superclass.
        if (collect) {
            for (Object d : collection)
                task.unlockData(d);
        }
        super.doneExceptionally(task, e);
    }

    public Collection<Object> getCollection(Scheduler.Task<R> task) {
        return collection;
    }

    public Collection<Data> getDataCollection(final Scheduler.Task<R> task) {
        // Live view over the descriptor collection: each element is converted through
        // task.getDataFromDescriptor when it is iterated. size and remove act on the underlying
        // collection, which stays null unless collect is set.
        return new AbstractCollection<Data>() {
            @Override
            public Iterator<Data> iterator() {
                final Iterator<Object> it = collection.iterator();
                return new Iterator<Data>() {
                    @Override
                    public Data next() {
                        return task.getDataFromDescriptor(it.next());
                    }

                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public void remove() {
                        it.remove();
                    }
                };
            }

            @Override
            public int size() {
                return collection.size();
            }
        };
    }

    private void cont(final Scheduler.Task<R> task, final RNode<R, T> node, final int child, LockMode lockMode, RNode.Iterator<R, T> it) {
        final R childRef = it.node().getChild1(it.child());
        if (!preCont(task, node, child, lockMode)) {
            task.record(1, "Visit", "cont", "precont on %s returned false. not continuing.", childRef);
            return;
        }

        task.record(1, "Visit", "cont", "continuing down to %s. lockMode: %s", childRef, lockMode);
        final Object childArg = createArgForChild(task, node, child);
        Visit<R, T> visit;
        // The comparison is by identity. The same visit is reused when the child's argument is the
        // current one; otherwise a clone carries the new argument, so that siblings do not
        // overwrite each other's argument.
        if (childArg != arg) {
            visit = clone();
            visit.setArg(childArg);
        } else
            visit = this;
        task.schedule(node, child, lockMode, visit);
    }

    private void cont(final Scheduler.Task<R> task, final RNode<R, T> node, final int child, LockMode lockMode, SpatialQuery query, RNode.Iterator<R, T> it) {
        if (!preCont(task, node, child, lockMode)) {
            task.record(1, "Visit", "cont", "precont on %s returned false. not continuing.", it.node().getChild1(it.child()));
            return;
        }

        task.record(1, "Visit", "cont", "continuing down to %s. lockMode: %s", it.node().getChild1(it.child()), lockMode);
        // Always clones, because the query field is replaced and must not change for this visit's
        // other children.
        final Visit<R, T> visit = clone();
        visit.setArg(createArgForChild(task, node, child));
        visit.query = query;
        task.schedule(node, child, lockMode, visit);
    }

    protected boolean preCont(final Scheduler.Task<R> task, final RNode<R, T> node, final int child, LockMode lockMode) {
        // Hook for subclasses: returning false skips this child without scheduling it.
        return true;
    }

    protected Object getArg() {
        return arg;
    }

    protected void setArg(Object arg) {
        this.arg = arg;
    }

    protected Object createArgForChild(final Scheduler.Task<R> task, final RNode<R, T> node, final int child) {
        // The default passes this visit's own argument on, so cont reuses this instance instead of
        // cloning.
        return arg;
    }

    @Override
    protected Visit<R, T> clone() {
        try {
            return (Visit<R, T>) super.clone();
        } catch (CloneNotSupportedException ex) {
            // Visit implements Cloneable, so this branch is not reached through Object.clone.
            throw new AssertionError();
        }
    }

    @Override
    public String toString() {
        return "Visit@" + Integer.toHexString(System.identityHashCode(this)) + " {aabb: " + getAABB() + " query: " + query + " mode: " + mode + '}';
    }
}
