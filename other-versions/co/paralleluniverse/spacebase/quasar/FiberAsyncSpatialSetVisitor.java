/*
 * Turns a set-visiting callback into a result that a waiting fiber can receive. visit packs the
 * read-only set, the for-update set, the base and the Sync attachment into a ResultSet, then
 * completes the fiber captured at construction. failed resumes that same fiber with the error
 * instead.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.quasar.Sync;
import co.paralleluniverse.db.tree.FailureListener;
import co.paralleluniverse.fibers.Fiber;
import co.paralleluniverse.fibers.FiberAsync;
import co.paralleluniverse.spacebase.ElementUpdater;
import co.paralleluniverse.spacebase.SpatialSetVisitor;

import java.util.Set;

public abstract class FiberAsyncSpatialSetVisitor<T> extends FiberAsync<ResultSet<T>, SpatialSetVisitor<T>, Sync, RuntimeException> implements SpatialSetVisitor<T>, FailureListener {
    private final Fiber<?> fiber;
    private final SpaceBaseImpl<?, T> base;

    public FiberAsyncSpatialSetVisitor(SpaceBaseImpl<?, T> base) {
        super(true);
        this.fiber = Fiber.currentFiber();
        assert fiber != null;
        this.base = base;
    }

    @Override
    public void visit(Set<T> resultReadOnly, Set<ElementUpdater<T>> resultForUpdate) {
        completed(new ResultSet<T>(resultReadOnly, resultForUpdate, base, (Sync) getAttachment()), fiber);
    }

    @Override
    public void failed(Throwable cause) {
        // Forwards the cause to the captured fiber, so its pending wait ends with this failure
        // rather than a result.
        failed(cause, fiber);
    }
}
