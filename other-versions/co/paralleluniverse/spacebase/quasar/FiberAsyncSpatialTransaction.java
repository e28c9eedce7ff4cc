/*
 * Runs a store transaction on behalf of a fiber. The transaction object is created on that fiber.
 * When the store calls run with a store updater, the updater is wrapped and returned to the fiber
 * as the async result. The wrapper records the fork-join task that is current when it is built.
 * Before every insert, update and delete, it makes that task current again, so each later call
 * through the wrapper runs under that task.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.concurrent.forkjoin.BlockableForkJoinTask;
import co.paralleluniverse.db.quasar.Sync;
import co.paralleluniverse.fibers.Fiber;
import co.paralleluniverse.fibers.FiberAsync;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.SpatialTransaction;
import co.paralleluniverse.spacebase.StoreUpdater;

public abstract class FiberAsyncSpatialTransaction<T> extends FiberAsync<StoreUpdater1<T>, SpatialTransaction<T>, Sync, RuntimeException> implements SpatialTransaction<T> {
    private final Fiber<?> fiber;
    private final SpaceBaseImpl<?, T> base;

    public FiberAsyncSpatialTransaction(SpaceBaseImpl<?, T> base) {
        super(true);
        this.fiber = Fiber.currentFiber();
        assert fiber != null;
        this.base = base;
    }

    @Override
    public void run(StoreUpdater<T> updater) {
        completed(new CloseableUpdater<T>(updater, base, (Sync) getAttachment()), fiber);
    }

    private static class CloseableUpdater<T> extends TransactionCloseable implements StoreUpdater1<T> {
        private final StoreUpdater<T> updater;
        private final BlockableForkJoinTask currentFJTask;

        public CloseableUpdater(StoreUpdater<T> updater, SpaceBaseImpl<?, T> base, Sync sync) {
            super(base, sync);
            this.updater = updater;
            // This is captured on whatever thread is inside run when the wrapper is built, not on
            // the fiber that later calls the wrapper's methods.
            this.currentFJTask = BlockableForkJoinTask.getCurrent();
        }

        @Override
        public SpatialToken insert(T elem, AABB aabb) {
            currentFJTask.setAsCurrent();
            return updater.insert(elem, aabb);
        }

        @Override
        public void update(SpatialToken token, AABB newAABB) {
            currentFJTask.setAsCurrent();
            updater.update(token, newAABB);
        }

        @Override
        public void delete(SpatialToken token) {
            currentFJTask.setAsCurrent();
            updater.delete(token);
        }
    }
}
