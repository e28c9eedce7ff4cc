/*
 * Tree-walk operation driven by the Scheduler: each inner node is queried, then each child is
 * queried, and the visit is scheduled down every matching child with a lock mode derived from the
 * visit mode. At data entries it runs queryData and then visitData. If more than one child
 * matches, or a bounded query's bounds are not held by exactly one child, the task bifurcates. For
 * modes 4 and above, bifurcating first finalizes an X lock and upgrades held node locks to X.
 * Collecting visits keep data descriptors still locked until done or doneExceptionally releases
 * them.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.util.Debug;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public abstract class Visit<R, T> extends Scheduler.Operation<R, T> implements Cloneable {
    /**
     * Numeric order matters: run, getLockMode and setBifurcate test mode >=
     * MODE_SERIALIZABLE_FOR_READ to pick the repeatable-read modes (4, 6 and 7).
     */
    public static final byte MODE_READONLY = 1;
    public static final byte MODE_LOCK_DATA = 2;
    public static final byte MODE_FOR_UPDATE = 3;
    public static final byte MODE_SERIALIZABLE_FOR_READ = 4;
    public static final byte MODE_SERIALIZABLE = 6;
    public static final byte MODE_EXCLUSIVE = 7;

    protected final byte mode;
    protected final boolean collect;
    protected final boolean hasCollection;
    private Object arg;
    private boolean bifurcated = false;
    /**
     * Created in init only when hasCollection is set; holds the descriptors from
     * task.dontUnlockData, and results from other tasks are added by mergeResult.
     */
    private transient Collection<Object> collection;

    public Visit(byte mode) {
        this(mode, false, false);
    }

    public Visit(byte mode, boolean hasCollection, boolean collect) {
        assert mode >= MODE_READONLY && mode <= MODE_EXCLUSIVE;

        // Mode 2 or 3 with collect set throws; modes 1 and 4 through 7 may collect.
        if (collect && mode > MODE_READONLY && mode < MODE_SERIALIZABLE_FOR_READ)
            throw new IllegalArgumentException("Collecting Visits that are not read-only must be serializable or exclusive");

        this.mode = mode;
        this.arg = null;
        this.hasCollection = hasCollection;
        this.collect = collect;
    }

    @Override
    public boolean init(Scheduler.Task<R> task) {
        // A new collection is taken from the job's scheduler each time init runs.
        if (hasCollection)
            this.collection = task.getJob().getScheduler().createCollection();

        return true;
    }

    @Override
    public void run(Scheduler.Task<R> task, Node<R, T> node) {
        final QueryResult nodeResult = queryContainer(task, node);
        task.getMonitor().addQueryContainerResult(getQueryId(), nodeResult);
        // A node that fails its own query schedules no children.
        if (!nodeResult.any()) {
            task.record(1, "Visit", "run", "node failed query. done.");
            return;
        }

        try {
            // A bounded query at a node that does not contain the bounds bifurcates at once in
            // repeatable-read modes; the assert expects this only at the root.
            if (!bifurcated) {
                if (isBounded()) {
                    if (!containsBounds(node)) {
                        if (mode >= MODE_SERIALIZABLE_FOR_READ) {
                            assert node.isRoot();
                            setBifurcate(task);
                        }
                    }
                }
            }
        } catch (IKnowWhatImDoing ex) {
        }

        // When the node matches ALL, each child reuses nodeResult and skips its own per-child
        // query.
        final boolean all = nodeResult.all();
        int boundedMatches = 0;
        int matches = 0;
        for (Node.Iterator<R, T> it = task.nodeIterator(); it.hasNext();) {
            final int i = it.next();
            final Node<R, T> n = it.node();

            final QueryResult result;
            if (all)
                result = nodeResult;
            else {
                result = queryContainer(task, n, it.child());
                task.getMonitor().addQueryContainerResult(getQueryId(), result);
            }
            if (result.any()) {
                matches++;

                if (mode >= MODE_SERIALIZABLE_FOR_READ) // read repeatability
                {

                    // Counts children holding the bounds; a second one bifurcates before that
                    // child is scheduled, so its lock mode is computed after bifurcation.
                    if (isBounded() && !bifurcated) {
                        if (containsBounds(n, it.child()))
                            boundedMatches++;

                        if (boundedMatches > 1)
                            setBifurcate(task);
                    }
                }

                // The child's lock depends on whether its slot holds data or another node.
                LockMode lockMode = getLockMode(task, n.isData1(it.child()));
                cont(task, node, i, lockMode, it, result);
            }
        }
        // Example: two matches bifurcate. A bounded query with zero bounded matches also
        // bifurcates. One match that holds the bounds does not. Below mode 4, boundedMatches stays
        // 0, so any bounded visit bifurcates here. An already-bifurcated visit returns early in
        // setBifurcate.
        if (matches > 1 || (isBounded() && boundedMatches != 1)) {
            if (Debug.isDebug())
                task.record(1, "Visit", "run", "bifurcating - matches: %d boundedQuery: %b boundedMatches: %d", matches, isBounded(), boundedMatches);
            setBifurcate(task);
        }
    }

    @Override
    public final void run(Scheduler.Task<R> task, Data<R, T> data) {
        // must be locked in mode right mode at this point, as well as parent
        final boolean res;
        try {
            // Any failure in the subclass query is wrapped in UserException.
            res = queryData(task, data);
        } catch (Throwable t) {
            throw new UserException(t);
        }

        if (res) {
            task.record(1, "Visit", "run", "Visit %s calling visitor.", data.getRef());
            visitData(task, data);
        }
    }

    protected QueryResult queryContainer(Scheduler.Task<R> task, Node<R, T> node) {
        throw new UnsupportedOperationException();
    }

    protected QueryResult queryContainer(Scheduler.Task<R> task, Node<R, T> node, int child) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDesc() {
        return getQueryId();
    }

    protected abstract String getQueryId();

    protected boolean queryData(Scheduler.Task<R> task, Data<R, T> data) {
        return true;
    }

    protected boolean isBounded() {
        return false;
    }

    /**
     * @return true if visitor wishes to collect results
     */
    public boolean isCollecting() {
        return collect;
    }

    protected boolean containsBounds(Node<R, T> node) {
        throw new AssertionError();
    }

    protected boolean containsBounds(Node<R, T> node, int child) {
        throw new AssertionError();
    }

    /**
     * S for modes 1 and 2, P for modes 3, 4 and 6, X for mode 7; any other value fails with
     * AssertionError.
     */
    public static LockMode getRootLockMode(byte mode) {
        switch (mode) {
            case MODE_READONLY:
                return LockMode.S;
            case MODE_LOCK_DATA:
                return LockMode.S;
            case MODE_FOR_UPDATE:
            case MODE_SERIALIZABLE_FOR_READ:
            case MODE_SERIALIZABLE:
                return LockMode.P;
            case MODE_EXCLUSIVE:
                return LockMode.X;

            default:
                throw new AssertionError("Unknown mode: " + mode);
        }
    }

    /**
     * Per-child lock. LOCK_DATA takes X on data and S on nodes. FOR_UPDATE and SERIALIZABLE
     * finalize an X lock for data but return P. SERIALIZABLE_FOR_READ takes S on data. In modes 4
     * and 6, nodes get P, or X once bifurcated.
     */
    protected LockMode getLockMode(Scheduler.Task<R> task, boolean isData) throws AssertionError {
        switch (mode) {
            case MODE_READONLY:
                return LockMode.S;
            case MODE_LOCK_DATA:
                return isData ? LockMode.X : LockMode.S;
            case MODE_FOR_UPDATE:
                if (isData)
                    task.finalizeLock(LockMode.X);
                return LockMode.P;

            case MODE_SERIALIZABLE_FOR_READ:
                // read repeatability 
                if (isData)
                    return LockMode.S;
                return bifurcated ? LockMode.X : LockMode.P;

            case MODE_SERIALIZABLE:
                // phantom prevention
                if (isData) {
                    task.finalizeLock(LockMode.X);
                    return LockMode.P;
                }
                return bifurcated ? LockMode.X : LockMode.P;

            case MODE_EXCLUSIVE:
                return LockMode.X;

            default:
                throw new AssertionError("Unknown mode: " + mode);
        }
    }

    /**
     * Idempotent through the bifurcated flag. In modes 4 and above, locks are strengthened before
     * task.bifurcate is called.
     */
    protected void setBifurcate(Scheduler.Task<R> task) {
        if (bifurcated)
            return;

        task.record(1, "Visit", "run", "bifurcating.");

        if (mode >= MODE_SERIALIZABLE_FOR_READ) {
            task.finalizeLock(LockMode.X);
            task.upgradeAllNodeLocksToX();
        }

        task.bifurcate();
        this.bifurcated = true;
    }

    protected void cont(Scheduler.Task<R> task, Node<R, T> node, int child, LockMode lockMode, Node.Iterator<R, T> it, QueryResult result) {
        // childRef is used only in the record messages.
        final R childRef = it.node().getChild1(it.child());
        if (!preCont(task, node, child, lockMode)) {
            task.record(1, "Visit", "cont", "precont on %s returned false. not continuing.", childRef);
            return;
        }

        task.record(1, "Visit", "cont", "continuing down to %s. lockMode: %s", childRef, lockMode);
        // Whatever createArgForChild returns decides whether a clone is needed.
        final Visit<R, T> visit = possiblyClone(result, createArgForChild(task, node, child));
        task.schedule(node, child, lockMode, visit);
    }

    protected Visit<R, T> possiblyClone(QueryResult result, Object arg) {
        // try to conserve objects in most common case
        Visit<R, T> visit = this;
        // This is a reference comparison, so an equal but distinct argument still produces a
        // clone.
        if (arg != this.arg) {
            visit = clone();
            visit.setArg(arg);
        }
        return visit;
    }

    protected void visitData(Scheduler.Task<R> task, Data<R, T> data) {
        if (collect)
            try {
                // The data stays locked and its descriptor is kept, so it can be unlocked later in
                // doneExceptionally.
                collection.add(task.dontUnlockData());
            } catch (IKnowWhatImDoing ex) {
            }
    }

    @Override
    public void done(Scheduler.Task<R> task) {
        // Passing null reuses the unlock path before the superclass completes.
        doneExceptionally(task, null);
        super.done(task);
    }

    @Override
    public void doneExceptionally(Scheduler.Task<R> task, Throwable e) {
        if (collect) {
            for (Object d : collection)
                task.unlockData(d);
        }
        super.doneExceptionally(task, e);
    }

    @Override
    public Object getResult(Scheduler.Task<R> task) {
        return collection;
    }

    @Override
    public void mergeResult(Object result) {
        // A null result is ignored; any other result is cast unchecked to a collection of
        // descriptors.
        if (result == null)
            return;
        collection.addAll((Collection<Object>) result);
    }

    public Collection<Data> getDataCollection(final Scheduler.Task<R> task) {
        // Live view, not a copy: every next resolves a descriptor through
        // task.getDataFromDescriptor, size reads the underlying collection, and remove deletes
        // from it.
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

    protected boolean preCont(Scheduler.Task<R> task, Node<R, T> node, int child, LockMode lockMode) {
        return true;
    }

    protected Object getArg() {
        return arg;
    }

    protected void setArg(Object arg) {
        this.arg = arg;
    }

    /**
     * Returning the parent's argument unchanged lets possiblyClone reuse this instance.
     */
    protected Object createArgForChild(Scheduler.Task<R> task, Node<R, T> node, int child) {
        return arg;
    }

    @Override
    protected Visit<R, T> clone() {
        try {
            // Visit implements Cloneable, so the checked exception is treated as impossible.
            return (Visit<R, T>) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError();
        }
    }
}
