package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.quasar.TXNal;
import co.paralleluniverse.fibers.SuspendExecution;

/**
 * A handle to one element inside a transaction. Being AutoCloseable, it fits try-with-resources,
 * though close may suspend the fiber.
 */
public interface Element<T> extends TXNal<T>, AutoCloseable {
    /**
     * Returns the element to which this Element refers.
     */
    T get();
    
    /**
     * Closes this Element, indicating the end ot the transaction to which it is a part.
     */
    @Override
    void close() throws SuspendExecution;
}
