package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.Scheduler;

/**
 * An operation on the R-tree: the scheduler's node and data forms reach the RNode and RData forms.
 */
abstract class SpatialOperation<R, T> extends Scheduler.Operation<R, T> implements AABounded {
    @Override
    public final void run(Scheduler.Task<R> task, Node<R, T> node) {
        run(task, (RNode<R, T>) node);
    }

    @Override
    public final void run(Scheduler.Task<R> task, Data<R, T> data) {
        run(task, (RData<R, T>) data);
    }

    public void run(Scheduler.Task<R> task, RNode<R, T> node) {
    }

    public void run(Scheduler.Task<R> task, RData<R, T> data) {
    }

    @Override
    public AABB getAABB() {
        return null;
    }
}
