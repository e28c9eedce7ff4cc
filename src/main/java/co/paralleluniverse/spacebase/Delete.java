/*
 * Removes one data reference from the spatial tree with an exclusive visit. The visit's query
 * matches entries whose bounds equal the old AABB, which guides the descent. Once preCont meets a
 * data child equal to dataRef, it upgrades to an X lock, deletes the entry from the node and
 * removes the data from the store. A done flag then stops all further work.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Scheduler;

class Delete<R, T> extends SpatialVisit<R, T> {
    protected final R dataRef;
    /**
     * Set once the reference has been deleted; it is never cleared, so a Delete acts at most once.
     */
    private boolean done;

    Delete(R dataRef, AABB oldAABB) {
        super(SpatialQueries.<T, R>equals(oldAABB), MODE_EXCLUSIVE);
        this.dataRef = dataRef;
        this.done = false;
    }

    @Override
    public boolean isDelete() {
        return true;
    }

    @Override
    protected boolean preCont(Scheduler.Task<R> task, RNode<R, T> node, int child, LockMode lockMode) {
        // Returns true only to enter a non-data child. A data child never continues, whether or
        // not it matches, and after done every call returns false.
        if (isDone())
            return false;

        if (!node.isData(task, child))
            return true;

        if (node.getChild(task, child).equals(dataRef)) {
            // Checks with -ea only; the lock is finalized to X before the node changes, and done
            // is set before the store removal.
            assert node.childBoundsContain(task, child, getAABB());
            task.finalizeLock(LockMode.X);

            task.record(1, "Delete", "preCont", "removing %s from node %s", dataRef, node.getRef());
            node.delete(task, child, dataRef);
            done();

            task.record(1, "Delete", "preCont", "removing %s from store", dataRef);
            task.removeUnlockedDataFromStore(dataRef);
        }

        return false;
    }

    @Override
    public String toString() {
        return new StringBuilder(Delete.class.getSimpleName()).append('@').append(Integer.toHexString(System.identityHashCode(this))).append(" {")
                .append("dataRef: ").append(dataRef)
                .append(" aabb: ").append(getAABB())
                .append('}').toString();
    }

    protected final void done() {
        this.done = true;
    }

    protected final boolean isDone() {
        return this.done;
    }
}
