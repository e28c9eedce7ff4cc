package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.Scheduler;

/**
 * Runs an Update from its element up (the builder's climb option): the climb goes on while the
 * node's box does not hold the update's box, the union of the old and the new box, and the Update
 * runs from the node where it stops, or from the root when the climb gives up.
 */
class UpdateClimb<R, T> extends Scheduler.ClimbOperation<R, T> {
    private final Update<R, T> update;

    UpdateClimb(Update<R, T> update) {
        this.update = update;
    }

    /**
     * An update is never done on the element alone: it moves the element among the nodes.
     */
    @Override
    public boolean run(Scheduler.Task<R> task, Data<R, T> data) {
        return true;
    }

    @Override
    public boolean climb(Scheduler.Task<R> task, Node<R, T> node) {
        return !((RNode<R, T>) node).getAABB().contains(update.getAABB());
    }

    @Override
    public Scheduler.Operation<R, T> run(Scheduler.Task<R> task, Node<R, T> node) {
        return update;
    }

    @Override
    public Scheduler.Operation<R, T> getDescendOperation() {
        return update;
    }
}
