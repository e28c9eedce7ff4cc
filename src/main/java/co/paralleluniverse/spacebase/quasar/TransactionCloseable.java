/*
 * Lets try-with-resources close an AsyncSpaceBaseOp: close forwards to the wrapped op, and the
 * package-private accessor hands that same op back.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.fibers.SuspendExecution;

public class TransactionCloseable implements AutoCloseable {

    private final AsyncSpaceBaseOp<?, ?> asyncOp;

    TransactionCloseable(AsyncSpaceBaseOp<?, ?> asyncOp) {
        this.asyncOp = asyncOp;
    }

    @Override
    public void close() throws SuspendExecution {
        asyncOp.close();
    }

    AsyncSpaceBaseOp<?, ?> getAsyncOp() {
        return asyncOp;
    }
}
