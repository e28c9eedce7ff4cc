/*
 * Adapts SpatialTransaction to an async operation. run completes it with a CloseableUpdater that
 * forwards insert, update and delete to the tree's StoreUpdater and closes as a
 * TransactionCloseable of this operation. It grants read or write access to no element.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.SpatialTransaction;
import co.paralleluniverse.spacebase.StoreUpdater;

abstract class AsyncSpatialTransaction<T> extends AsyncSpaceBaseOp<T, StoreUpdater1<T>> implements SpatialTransaction<T> {
    AsyncSpatialTransaction(SpaceBaseImpl<?, T> base) {
        super(base);
    }

    @Override
    public void run(StoreUpdater<T> updater) {
        asyncCompleted(new CloseableUpdater<T>(updater, this));
    }

    private static class CloseableUpdater<T> extends TransactionCloseable implements StoreUpdater1<T> {
        private final StoreUpdater<T> updater;
        
        CloseableUpdater(StoreUpdater<T> updater, AsyncSpatialTransaction<T> asyncOp) {
            super(asyncOp);
            this.updater = updater;
        }

        @Override
        public SpatialToken insert(T elem, AABB bounds) {
            return updater.insert(elem, bounds);
        }

        @Override
        public void update(SpatialToken s, AABB aabb) {
            updater.update(s, aabb);
        }

        @Override
        public void delete(SpatialToken st) {
            updater.delete(st);
        }

        @Override
        public boolean canRead(T elem) {
            // Both checks return false for any element, so this updater gives no element access
            // through them; canWrite matches.
            return false;
        }

        @Override
        public boolean canWrite(T elem) {
            return false;
        }
    }
}
