/*
 * Places one element into the spatial tree by running once per node as the scheduler walks down
 * from the root. At an internal node, run stops if a data entry there already covers the element
 * or no child subtree is chosen. Otherwise it grows the node's and the child's bounds to cover the
 * element and schedules itself into that child. At a leaf it always stops. Stopping takes an X
 * lock and calls insertHere, which creates the data object if needed, adds the entry and sets
 * done; when the operation finishes, done() hands the resulting dataRef to any token given through
 * setToken.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.db.tree.IKnowWhatImDoing;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.Scheduler;

class Insert<R, T> extends SpatialOperation<R, T> {
    private final co.paralleluniverse.spacebase.AABB aabb;

    /**
     * Null until insertHere creates the data for a new element; it is set up front by the
     * three-argument constructor and may also be filled by mergeResult.
     */
    private R dataRef;

    private Object obj;

    /**
     * Set by insertHere or setDone; once true, any later run call only records and returns, so a
     * rescheduled visit cannot insert the same element twice.
     */
    private boolean done;

    // transient:
    private transient RData<R, T> data;
    /**
     * Read once into a local in done(), so a concurrent setToken cannot change it between the null
     * check and the call.
     */
    private transient volatile SpatialToken1 token;

    /**
     * Stores a duplicate of the box, so later changes to the caller's AABB do not reach the
     * insert; obj is wrapped into a data object only when insertHere runs.
     */
    public Insert(Object obj, co.paralleluniverse.spacebase.AABB aabb) {
        assert aabb != null && aabb.isValid();
        this.obj = obj;
        this.aabb = AABB.dup(aabb);
        this.done = false;
    }

    /**
     * For an element that already has a reference; keeps the given AABB instance instead of
     * duplicating it, and the boolean only selects this overload. setData must supply the data
     * object before insertHere runs, because insertHere creates data only when dataRef is null and
     * reads data.getAABB() in every case.
     */
    public Insert(R dataRef, co.paralleluniverse.spacebase.AABB aabb, boolean dummy) {
        assert aabb != null;
        this.aabb = aabb;
        this.dataRef = dataRef;
        this.done = false;
    }

    Insert(RData<R, T> data) {
        throw new AssertionError();
    }

    @Override
    public boolean isInsert() {
        return true;
    }

    public R getDataRef() {
        return dataRef;
    }

    @Override
    public co.paralleluniverse.spacebase.AABB getAABB() {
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

    /**
     * Each path that changes a node calls finalizeLock(X) before the change; the lock mode handed
     * to the chosen child stays P unless this node or that child was enlarged here.
     */
    @Override
    public void run(Scheduler.Task<R> task, RNode<R, T> node) {
        if (done) {
            task.record(1, "Insert", "run", "Insert already inserted %s into %s. aborting.", dataRef, node.getRef());
            return;
        }
        if (node.isLeaf()) { // we found the insert point

            task.record(1, "Insert", "run", "found leaf");
            task.finalizeLock(LockMode.X);
            insertHere(task, node);
        } else {
            // if an internal node holds data whose bounds contain the element, insert here instead of descending
            Node.Iterator<R, T> it = task.nodeIterator();
            // If any data entry seen by the task's node iterator has bounds containing the
            // element, the element goes into the current node beside it instead of into a child.
            while (it.hasNext()) {
                it.next();
                RNode<R, T> n = (RNode<R, T>) it.node();
                if (n.isData1(it.child()) && n.childBoundsContained1(it.child(), aabb)) {
                    if (Debug.isDebug())
                        task.record(1, "Insert", "run", "found data in internal node that contains my element: %s %s", n.getChild1(it.child()), n.getChildBounds1(it.child()));

                    task.finalizeLock(LockMode.X);
                    insertHere(task, node);
                    return;
                }
            }

            LockMode lockMode = LockMode.P; // read lock enough

            // When the node's box misses part of the element (for example, node [0,10] and element
            // [8,12]), the node is enlarged to cover it; that needs X, so the descent continues in
            // X mode.
            if (!node.getAABB().contains(aabb)) {
                try {
                    // Any IKnowWhatImDoing thrown while this check is evaluated is caught, so the
                    // check cannot abort the insert.
                    assert task.amHoldingX(node.getRef()) || node.isRoot() || node.isFlag(RNode.STALE_IN_PARENT) || node.isCompressed() : "Insert AABB: " + aabb + " node AABB: " + node.getAABB();
                } catch (IKnowWhatImDoing ex) {
                }

                task.record(1, "Insert", "run", "node's aabb not containing element.");
                task.finalizeLock(LockMode.X);

                task.record(1, "Insert", "run", "node (%s) aabb (%s) not containing data (%s) - enlarging", node.getRef(), node.getAABB(), aabb);

                node.enlargeAABB(task, aabb); // must hold X

                lockMode = LockMode.X; // since we enlarged the node, we hold an X lock here
            }

            // Returns a child index, or a negative value when no subtree is suitable, which sends
            // the element into this node.
            int child = chooseSubtreeForInsert(task, aabb, node);

            if (child < 0) { // no subtree to descend into
                task.record(1, "Insert", "run", "found data only in internal node");
                task.finalizeLock(LockMode.X);
                insertHere(task, node);
            } else {
                // The chosen child's stored bounds must also cover the element before descending
                // into it, so the child is enlarged here under X and then visited in X mode as
                // well.
                if (!node.childBoundsContain(task, child, aabb)) {
                    task.record(1, "Insert", "run", "child's bounds don't contain element.");
                    task.finalizeLock(LockMode.X);
                    node.enlargeChildForInsert(task, child, aabb); // must hold lock X
                    lockMode = LockMode.X; // lock from now on
                }
                if (Debug.isDebug())
                    task.record(1, "Insert", "run", "continuing into %s, aabb: %s. lockMode: %s", node.getChild(task, child), node.getChildBounds(task, child), lockMode);

                cont(task, node, child, lockMode);
            }
        }
    }

    /**
     * Precondition: the caller holds X on node. Returns true after inserting; subclasses may
     * return false to abort or to retry later.
     */
    boolean insertHere(Scheduler.Task<R> task, RNode<R, T> node) {
        assert task.amHoldingX(node.getRef());

        // A new element gets its data object and reference only here, at the final node, so no
        // data is created for an operation that never reaches one.
        if (dataRef == null) {
            this.data = (RData<R, T>) task.createData(obj);
            this.data.initAABB(aabb);

            this.dataRef = data.getRef();
            task.record(1, "Insert", "init", "created new data ref %s for element %s, aabb: %s", dataRef, obj, aabb);
        }

        task.record(1, "Insert", "insertHere", "inserting %s with aabb %s, into %s. done.", dataRef, aabb, node.getRef());
        assert node.findEntry(task, dataRef) < 0 : "Insert " + this + " found ref with aabb: " + node.getChildBounds(task, node.findEntry(task, dataRef));
        // Overwrites the data's stored box with the insert box, which matters when the data
        // already existed with a different box.
        data.getAABB().copy(aabb);

        // CONSIDER_DEMOTION is put back to its value from before the insert, whatever
        // insertFromAbove did to it.
        boolean considerDemotion = node.isFlag(RNode.CONSIDER_DEMOTION);
        node.insertFromAbove(task, data.getRef(), aabb, false, null); // insert as is
        node.setFlag(RNode.CONSIDER_DEMOTION, considerDemotion);

        task.record(1, "Insert", "insertHere", "setting parent of data %s to %s", dataRef, node.getRef());
        // The parent link is set while the data is still locked X; the unlock comes only
        // afterwards.
        data.setNode(node.getRef());
        task.unlockData(data.getRef(), LockMode.X);

        this.done = true;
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
        this.done = true;
    }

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
        return "Insert@" + Integer.toHexString(System.identityHashCode(this)) + " {" + "dataRef: " + dataRef + " aabb: " + getAABB() + '}';
    }

    /**
     * Publishes dataRef to the token after the base completion logic; without a token, the result
     * is still available through getResult.
     */
    @Override
    public void done(Scheduler.Task<R> task) {
        super.done(task);
        final SpatialToken1 tk = this.token;
        if (tk != null)
            tk.setDataRef(this.dataRef);
    }

    @Override
    public Object getResult(Scheduler.Task<R> task) {
        return dataRef;
    }

    /**
     * Ignores null results; a non-null result must equal any dataRef already held, and otherwise
     * becomes this operation's dataRef.
     */
    @Override
    public void mergeResult(Object result) {
        if (result == null)
            return;
        assert dataRef == null || dataRef.equals(result) : "this.dataRef = " + dataRef + " -- result = " + result;
        this.dataRef = (R) result;
    }
}
