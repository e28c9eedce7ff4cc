/*
 * Adapts the SpatialModifyingVisitor callback to an async operation. visit completes it with a
 * CloseableUpdater that forwards elem, token, delete and update to the tree's ElementUpdater and
 * closes as a TransactionCloseable of this operation. Read and write checks accept only the
 * updater's own element.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.ElementUpdater;
import co.paralleluniverse.spacebase.SpatialModifyingVisitor;
import co.paralleluniverse.spacebase.SpatialToken;

abstract class AsyncSpatialModifyingVisitor<T> extends AsyncSpaceBaseOp<T, ElementUpdater1<T>> implements SpatialModifyingVisitor<T> {
    AsyncSpatialModifyingVisitor(SpaceBaseImpl<?, T> base) {
        super(base);
    }

    @Override
    public void visit(ElementUpdater<T> eu) {
        asyncCompleted(new CloseableUpdater<T>(eu, this));
    }

    /**
     * Left empty because the result is handed over in visit.
     */
    @Override
    public void done() {
    }

    private static class CloseableUpdater<T> extends TransactionCloseable implements ElementUpdater1<T> {
        private final ElementUpdater<T> updater;

        public CloseableUpdater(ElementUpdater<T> updater, AsyncSpatialModifyingVisitor<T> asyncOp) {
            super(asyncOp);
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

        @Override
        public boolean canRead(T elem) {
            // Access is limited to the single element this updater wraps, matched with equals;
            // canWrite uses the same rule.
            return elem().equals(elem);
        }

        @Override
        public boolean canWrite(T elem) {
            return elem().equals(elem);
        }
    }
}
