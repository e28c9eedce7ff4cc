package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.quasar.TXNal;
import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.spacebase.ElementUpdater;

/**
 * An ElementUpdater that is also a transaction handle. Closing it, which may suspend the fiber,
 * ends the transaction.
 */
public interface ElementUpdater1<T> extends ElementUpdater<T>, TXNal<T>, AutoCloseable {
    /**
     * Closes this updater, indicating the end ot the transaction to which it is a part.
     */
    @Override
    void close() throws SuspendExecution;
}
