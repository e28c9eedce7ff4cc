/*
 * Inserts one element into the spatial tree as a scheduled operation that descends one node per
 * run call. At each inner node it enlarges the node's box and the chosen child's bounds when they
 * do not contain the element, switching the lock for the next step from P to X when it does, and
 * then schedules itself on that child. At a leaf, or at an inner node where the element belongs,
 * insertHere creates the data entry if no reference was given and links it in. The done flag keeps
 * a repeated run from inserting twice, and done, getResult and mergeResult carry the data
 * reference back to the caller's token.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.db.tree.IKnowWhatImDoing;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.Scheduler;

/**
 * Insert operation
 *
 */
class Insert<R, T> extends SpatialOperation<R, T> {
    private final AABB aabb;
    /**
     * Null until insertHere creates the data entry, unless the second constructor supplied it.
     */
    private R dataRef; // created on insert unless already given
    private Object obj;
    /**
     * Set once the element has been linked into a node; run checks it so a rescheduled run returns
     * without inserting again.
     */
    private boolean done;
    private transient RData<R, T> data;
    /**
     * Volatile because setToken and done may run on different threads; done reads it once into a
     * local.
     */
    private transient volatile SpatialToken1 token;

    public Insert(Object obj, AABB aabb) {
        assert aabb != null;
        assert aabb.isValid();
        this.obj = obj;
        this.aabb = AABB.dup(aabb);
        this.done = false;
    }

    public Insert(R dataRef, AABB aabb, boolean dummy) {
        assert aabb != null;

        this.aabb = aabb;

        this.dataRef = dataRef;
        this.done = false;
    }

    Insert(RData<R, T> data) {
        throw new AssertionError();
    }

    public R getDataRef() {
        return dataRef;
    }

    @Override
    public AABB getAABB() {
        return aabb;
    }

    public void setToken(SpatialToken token) {
        this.token = (SpatialToken1) token;
    }

    @Override
    public boolean init(Scheduler.Task<R> task) {
        assert aabb.isValid();

        assert data == null;
        return true;
    }

    @Override
    public void run(Scheduler.Task<R> task, RNode<R, T> node) {
        // A run after a successful insert only logs and returns, so the element is never linked
        // into two nodes.
        if (done) {
            task.record(1, "Insert", "run", "Insert already inserted %s into %s. aborting.", dataRef, node
                    .getRef());
            return;
        }

        // Leaves take the element directly; the lock must be raised to X before the node is
        // modified.
        if (node.isLeaf()) {
            task.record(1, "Insert", "run", "found leaf");
            task.finalizeLock(LockMode.X);
            insertHere(task, node);
            return;
        }

        // look for data in inner nodes whose bounds contain the element
        for (Node.Iterator<R, T> it = task.nodeIterator(); it.hasNext();) {
            it.next();
            RNode<R, T> n = (RNode<R, T>) it.node();
            // If any child visited by the task's iterator is a data entry whose bounds contain the
            // new box, the element is inserted into the current node instead of descending.
            if (n.isData1(it.child()) && n.childBoundsContained1(it.child(), aabb)) {
                if (Debug.isDebug())
                    task.record(1, "Insert", "run",
                            "found data in internal node that contains my element: %s %s", n.getChild1(it.child()), n
                                    .getChildBounds1(it.child()));
                task.finalizeLock(LockMode.X);
                insertHere(task, node);
                return;
            }
        }

        // P is used while nothing in this node changes; each enlargement below switches the mode
        // to X, and that mode is passed on to the child's step.
        LockMode lockMode = LockMode.P;
        // The node's own box must cover the element before descending; when it does not, the box
        // is enlarged under an X lock.
        if (!node.getAABB().contains(aabb)) {
            try {
                assert task.amHoldingX(node.getRef()) || node.isRoot() || node.isFlag(RNode.STALE_IN_PARENT)
                        || node.isCompressed() : "Insert AABB: " + aabb + " node AABB: " + node.getAABB();
            } catch (IKnowWhatImDoing e) {
            }
            task.record(1, "Insert", "run", "node's aabb not containing element.");

            task.finalizeLock(LockMode.X);
            task.record(1, "Insert", "run", "node (%s) aabb (%s) not containing data (%s) - enlarging", node.getRef(),
                    node.getAABB(), aabb);
            node.enlargeAABB(task, aabb);
            lockMode = LockMode.X;
        }

        int child = chooseSubtreeForInsert(task, aabb, node);
        // A negative index from chooseSubtreeForInsert means the element is to be stored in this
        // inner node.
        if (child < 0) {
            task.record(1, "Insert", "run", "found data only in internal node");
            task.finalizeLock(LockMode.X);
            insertHere(task, node);
            return;
        }

        // Enlarging the chosen child's bounds here keeps every parent entry covering its subtree
        // after the element lands below.
        if (!node.childBoundsContain(task, child, aabb)) {
            task.record(1, "Insert", "run", "child's bounds don't contain element.");

            task.finalizeLock(LockMode.X);

            node.enlargeChildForInsert(task, child, aabb);
            lockMode = LockMode.X;
        }
        if (Debug.isDebug())
            task.record(1, "Insert", "run", "continuing into %s, aabb: %s. lockMode: %s", node.getChild(task, child),
                    node.getChildBounds(task, child), lockMode);

        cont(task, node, child, lockMode);
    }

    boolean insertHere(Scheduler.Task<R> task, RNode<R, T> node) {
        assert task.amHoldingX(node.getRef());

        // When dataRef was supplied up front, data must already have been set through setData,
        // because the steps below read it.
        if (dataRef == null) {
            data = (RData<R, T>) task.createData(obj);
            data.initAABB(aabb);
            dataRef = data.getRef();
            task.record(1, "Insert", "init", "created new data ref %s for element %s, aabb: %s", dataRef, obj, aabb);
        }
        task.record(1, "Insert", "insertHere", "inserting %s with aabb %s, into %s. done.", dataRef, aabb, node
                .getRef());

        // The node must not already hold this reference; a duplicate entry would make the element
        // appear twice.
        assert node.findEntry(task, dataRef) < 0 : "Insert " + this + " found ref with aabb: "
                + node.getChildBounds(task, node.findEntry(task, dataRef));

        data.getAABB().copy(aabb);

        // keep CONSIDER_DEMOTION as it was before the insert
        boolean considerDemotion = node.isFlag(RNode.CONSIDER_DEMOTION);
        node.insertFromAbove(task, data.getRef(), aabb, false, null);
        node.setFlag(RNode.CONSIDER_DEMOTION, considerDemotion);

        task.record(1, "Insert", "insertHere", "setting parent of data %s to %s", dataRef, node.getRef());

        data.setNode(node.getRef());

        // The data entry is released only after its box and parent node are set, and done is set
        // last.
        task.unlockData(data.getRef(), LockMode.X);
        done = true;
        return true;
    }

    RData<R, T> getData() {
        return data;
    }

    void setData(RData<R, T> data) {
        this.data = data;
    }

    boolean isDone() {
        return done;
    }

    public void setDone() {
        done = true;
    }

    @SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
    int chooseSubtreeForInsert(Scheduler.Task<R> task, AABB aabb, RNode<R, T> node) {
        return node.chooseSubtreeForInsert(task, aabb);
    }

    private void cont(Scheduler.Task<R> task, RNode<R, T> node, int child, LockMode lockMode) {
        task.schedule(node, child, lockMode, this);
    }

    @Override
    public void run(Scheduler.Task<R> task, RData<R, T> data) {
        throw new AssertionError();
    }

    @Override
    public String toString() {
        return new StringBuilder().
                append("Insert@").
                append(Integer.toHexString(System.identityHashCode(this))).
                append(" {").
                append("dataRef: ").
                append(dataRef).
                append(" aabb: ").
                append(getAABB()).
                append('}').
                toString();
    }

    @Override
    public void done(Scheduler.Task<R> task) {
        super.done(task);
        // Reads the volatile field once so the null check and the call use the same token.
        final SpatialToken1 tk = token;
        if (tk != null)
            tk.setDataRef(dataRef);
    }

    @Override
    public Object getResult(Scheduler.Task<R> task) {
        return dataRef;
    }

    @Override
    public void mergeResult(Object result) {
        // A null result carries nothing and is ignored; otherwise the reference is adopted, and it
        // must match any reference already held.
        if (result == null)
            return;
        assert dataRef == null || dataRef.equals(result) : "this.dataRef = " + dataRef + " -- result = " + result;
        this.dataRef = (R) result;
    }
}
