/*
 * Turns the store's callback-style modifying visit into a result a fiber can wait for. The visitor
 * is built on a running fiber. When the store calls visit with an element updater, that updater is
 * wrapped together with the base and the Sync attachment and handed back to that fiber as the
 * async result. The wrapper forwards each element operation to the original updater unchanged.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.quasar.Sync;
import co.paralleluniverse.fibers.Fiber;
import co.paralleluniverse.fibers.FiberAsync;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.ElementUpdater;
import co.paralleluniverse.spacebase.SpatialModifyingVisitor;
import co.paralleluniverse.spacebase.SpatialToken;

public abstract class FiberAsyncSpatialModifyingVisitor<T> extends FiberAsync<ElementUpdater1<T>, SpatialModifyingVisitor<T>, Sync, RuntimeException> implements SpatialModifyingVisitor<T> {
    private final Fiber<?> fiber;
    private final SpaceBaseImpl<?, T> base;

    public FiberAsyncSpatialModifyingVisitor(SpaceBaseImpl<?, T> base) {
        super(true);
        // The visitor must be constructed inside a fiber, because this captured fiber is the one
        // visit resumes, whatever thread the callback arrives on.
        this.fiber = Fiber.currentFiber();
        assert fiber != null;
        this.base = base;
    }

    @Override
    public void visit(ElementUpdater<T> updater) {
        // The attachment is cast to Sync and passed to the wrapper, so the resumed fiber gets an
        // updater bound to the same synchronization object.
        completed(new CloseableUpdater<T>(updater, base, (Sync) getAttachment()), fiber);
    }

    @Override
    public void done() {
    }

    private static class CloseableUpdater<T> extends TransactionCloseable implements ElementUpdater1<T> {
        private final ElementUpdater<T> updater;

        public CloseableUpdater(ElementUpdater<T> updater, SpaceBaseImpl<?, T> base, Sync sync) {
            super(base, sync);
            this.updater = updater;
        }

        @Override
        public T elem() {
            return updater.elem();
        }

        @Override
        public SpatialToken token() {
            return updater.token();
        }

        @Override
        public void delete() {
            updater.delete();
        }

        @Override
        public void update(AABB newAABB) {
            updater.update(newAABB);
        }
    }
}
