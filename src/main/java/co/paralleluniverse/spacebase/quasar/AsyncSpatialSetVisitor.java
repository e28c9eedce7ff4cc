/*
 * Adapts SpatialSetVisitor to an async operation. visit completes it with a ResultSet holding both
 * result sets and this operation. run passes straight through to the superclass and returns that
 * ResultSet.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.tree.FailureListener;
import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.spacebase.ElementUpdater;
import co.paralleluniverse.spacebase.SpatialSetVisitor;

import java.util.Set;

abstract class AsyncSpatialSetVisitor<T> extends AsyncSpaceBaseOp<T, ResultSet<T>> implements SpatialSetVisitor<T>, FailureListener {
    AsyncSpatialSetVisitor(SpaceBaseImpl<?, T> base) {
        super(base);
    }

    @Override
    public void visit(Set<T> resultReadOnly, Set<ElementUpdater<T>> resultForUpdate) {
        asyncCompleted(new ResultSet<T>(resultReadOnly, resultForUpdate, this));
    }

    @Override
    public ResultSet<T> run() throws RuntimeException, SuspendExecution, InterruptedException {
        return super.run();
    }
}
