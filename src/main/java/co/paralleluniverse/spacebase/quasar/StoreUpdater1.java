/*
 * Joins StoreUpdater and TXNal into one AutoCloseable whose close throws only SuspendExecution,
 * usable with try-with-resources.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.quasar.TXNal;
import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.spacebase.StoreUpdater;

public interface StoreUpdater1<T> extends StoreUpdater<T>, TXNal<T>, AutoCloseable {
    @Override
    public void close() throws SuspendExecution;
}
