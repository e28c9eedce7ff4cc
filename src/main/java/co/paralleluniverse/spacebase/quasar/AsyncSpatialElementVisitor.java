/*
 * Adapts the ElementVisitor callback to an async operation. Each visited element completes the
 * operation with a CloseableElement. That element is always readable and writable only when the
 * operation was built with write set to true.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.tree.ElementVisitor;

abstract class AsyncSpatialElementVisitor<T> extends AsyncSpaceBaseOp<T, Element<T>> implements ElementVisitor<T> {
    private final boolean write;

    AsyncSpatialElementVisitor(SpaceBaseImpl<?, T> base, boolean write) {
        super(base);
        this.write = write;
    }

    @Override
    public void visit(T elem) {
        asyncCompleted(new CloseableElement<T>(elem, write, this));
    }

    private static class CloseableElement<T> extends TransactionCloseable implements Element<T> {
        private final T elem;
        private final boolean write;

        public CloseableElement(T elem, boolean write, AsyncSpatialElementVisitor<T> asyncOp) {
            super(asyncOp);
            this.elem = elem;
            this.write = write;
        }

        @Override
        public T get() {
            return elem;
        }

        @Override
        public boolean canRead(T elem) {
            return true;
        }

        @Override
        public boolean canWrite(T elem) {
            // Write access is decided once per operation, not per element, so any element passed
            // in gets the same answer.
            return write;
        }
    }
}
