/*
 * Moves an existing element from oldAABB to newAABB. The operation descends under P locks while a
 * single non-data child holds the union of both boxes with no overlaps. At the first node where
 * that fails, it takes X and runs, in that order, a Delete of the old entry and an Insert of the
 * same reference with the new box, both starting from that node. The Delete variant removes the
 * entry only if the element still has oldAABB. The Insert variant reuses the existing data: it
 * waits until the Delete has cleared the parent, then locks the data at the observed version
 * before inserting.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.IKnowWhatImDoing;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Scheduler;

class Update<R, T> extends SpatialOperation<R, T> {
    private final R dataRef;
    private final AABB oldAABB;
    private final AABB newAABB;
    /**
     * Union of the old and new boxes, reported by getAABB; for example, old [0,1]x[0,1] and new
     * [2,3]x[0,1] give [0,3]x[0,1].
     */
    private final AABB totalAABB;

    /**
     * Duplicates both boxes, so the caller may reuse its AABB objects; totalAABB starts as a copy
     * of oldAABB and is grown to cover newAABB.
     */
    public Update(R dataRef, AABB oldAABB, AABB newAABB) {
        this.dataRef = dataRef;
        this.oldAABB = AABB.dup(oldAABB);
        this.newAABB = AABB.dup(newAABB);
        this.totalAABB = AABB.dup(oldAABB);
        totalAABB.enlarge(newAABB);
    }

    @Override
    public boolean isUpdate() {
        return true;
    }

    @Override
    public String toString() {
        return "Update@" + Integer.toHexString(System.identityHashCode(this)) + " {" + "aabb: " + getAABB() + " dataRef: " + dataRef + " oldAABB: " + oldAABB + " newAABB: " + newAABB + '}';
    }

    @Override
    public AABB getAABB() {
        return totalAABB;
    }

    R getDataRef() {
        return dataRef;
    }

    @Override
    public void run(Scheduler.Task<R> task, RNode<R, T> node) {
        // A negative result means no single child contains the whole union box without overlaps.
        int child = findSingleContainerWithNoOverlaps(task, node, totalAABB);

        // Descending helps only when one subtree holds both the old and the new position; a data
        // child cannot be entered, so that case is handled at this node.
        if (child >= 0 && !node.isData(task, child)) {
            task.record(1, "Update", "run", "single container - %s. continuing", node.getChild(task, child));
            cont(task, node, child, LockMode.P);
        } else {
            task.record(1, "Update", "run", "no single child or child is data - bifurcating at %s, level %s (node %s)", node.getRef(), node.getLevel(), node);
            // X must be held before the delete and insert run here, since both change this node or
            // its subtree.
            task.finalizeLock(LockMode.X);

            task.record(1, "Update", "run", "running delete");
            // Delete runs first so the reference leaves the tree before Insert adds it again; if
            // the Insert gets ahead, its parent check reschedules it.
            Delete del = newDelete();
            del.run(task, node);

            task.record(1, "Update", "run", "running insert");
            Insert ins = newInsert();
            ins.run(task, node);
        }
    }

    private void cont(Scheduler.Task<R> task, RNode<R, T> node, int child, LockMode lockMode) {
        task.schedule(node, child, lockMode, this);
    }

    int findSingleContainerWithNoOverlaps(Scheduler.Task<R> task, RNode<R, T> node, AABB aabb) {
        return node.findSingleContainerWithNoOverlaps(task, aabb);
    }

    /**
     * Returns false when the reference resolves to nothing, to deleted data, or to data whose box
     * is not exactly equal to aabb; both variants abort on false.
     */
    boolean isDataAabbEqual(Scheduler.Task<R> task, R dataRef, AABB aabb) {
        AbstractReferencedObject<R> data = task.get(dataRef);
        if (data == null || data.isDeleted())
            return false;

        if (!aabb.equals(((AABounded) data).getAABB()))
            return false;

        return true;
    }

    Delete newDelete() {
        return new Delete();
    }

    Insert newInsert() {
        return new Insert();
    }

    @Override
    public void done(Scheduler.Task<R> task) {
        super.done(task);
    }

    private String debugString() {
        return null;
    }

    class Delete extends co.paralleluniverse.spacebase.Delete<R, T> {
        Delete() {
            super(Update.this.dataRef, Update.this.oldAABB);
        }

        @Override
        public boolean isUpdate() {
            return true;
        }

        /**
         * Returns true only to descend into a non-data child, and false for every data child. Only
         * the entry whose reference is dataRef is acted on: it is removed only when the node's
         * child bounds still contain oldAABB and the data's own box equals it. Otherwise done()
         * ends the delete with nothing removed.
         */
        @Override
        protected boolean preCont(Scheduler.Task<R> task, RNode<R, T> node, int child, LockMode lockMode) {
            if (isDone())
                return false;

            if (!node.isData(task, child))
                return true;

            if (node.getChild(task, child).equals(dataRef)) {
                if (!node.childBoundsContain(task, child, oldAABB)) {
                    task.record(1, "Delete(update)", "preCont", "element has moved. aborting. initial aabb: %s.", oldAABB);
                    done();
                    return false;
                }
                if (!isDataAabbEqual(task, dataRef, oldAABB)) {
                    task.record(1, "Delete(update)", "child", "element was deleted, is invalid  or has moved. aborting. initial aabb: %s.", oldAABB);
                    done();
                    return false;
                }

                assert node.childBoundsContain(task, child, getAABB());

                task.finalizeLock(LockMode.X);
                task.record(1, "Delete(update)", "preCont", "removing %s from node %s", dataRef, node.getRef());

                node.delete(task, child, dataRef);
                done();

                task.record(1, "Delete(update)", "preCont", "setting parent node for %s to null", dataRef);
                // Clearing the parent is the signal the Insert variant waits for before it locks
                // the data.
                task.setParent(dataRef, null);
            }
            return false;
        }

        @Override
        public String toString() {
            return "Delete(update)@" + Integer.toHexString(System.identityHashCode(this)) + " {" + "dataRef: " + dataRef + " aabb: " + getAABB() + '}';
        }
    }

    class Insert extends co.paralleluniverse.spacebase.Insert<R, T> {
        public Insert() {
            super(dataRef, newAABB, false);
        }

        @Override
        public boolean isUpdate() {
            return true;
        }

        /**
         * While no data object is set, the existing data is checked and locked instead of created.
         * A false return means either an abort, after setDone, or a retry, after reschedule.
         */
        @Override
        boolean insertHere(Scheduler.Task<R> task, RNode<R, T> node) {
            if (getData() == null) {
                if (!isDataAabbEqual(task, dataRef, oldAABB)) {
                    task.record(1, "Insert(update)", "insertHere", "element was deleted, is invalid  or has moved. aborting. initial aabb: %s.", oldAABB);
                    setDone();
                    return false;
                }

                try {
                    // A non-null parent means the Delete has not yet removed the entry, so the
                    // Insert waits by rescheduling itself.
                    if (task.getParent(dataRef) != null) {
                        task.record(1, "Insert(update)", "insertHere", "Waiting for Delete to null node parent of %s - rescheduling %s", dataRef, this);
                        task.reschedule(this);
                        return false;
                    }
                } catch (IKnowWhatImDoing ex) {
                }

                // The lock below must match the version read here; -1 skips the box check but then
                // forces a retry.
                int version = task.getVersion(dataRef);
                if (version != -1 && !isDataAabbEqual(task, dataRef, oldAABB)) {
                    task.record(1, "Insert(update)", "insertHere", "element was deleted, is invalid  or has moved. aborting. initial aabb: %s.", oldAABB);
                    setDone();
                    return false;
                }

                task.record(1, "Insert(update)", "insertHere", "obtaining (locking) data from ref %s", dataRef);
                // lock the data at the observed version; reschedule if that fails
                if (version == -1 || !task.lockData(dataRef, version, LockMode.X)) {
                    task.record(1, "Insert(update)", "insertHere", "versioned lock failed. retrying.");
                    task.reschedule(this);
                    return false;
                }

                // Supplies the data object that super.insertHere needs, since dataRef is already
                // set; it also makes any later call skip these checks.
                setData((RData<R, T>) task.get(dataRef));
            }

            boolean res = super.insertHere(task, node);
            assert res;
            return res;
        }

        @Override
        public String toString() {
            return "Insert(update)@" + Integer.toHexString(System.identityHashCode(this)) + " {" + "dataRef: " + dataRef + " aabb: " + getAABB() + '}';
        }
    }
}
