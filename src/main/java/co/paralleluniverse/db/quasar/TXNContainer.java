/*
 * Lets callers register and remove listeners for transaction blocks on elements of type T.
 */
package co.paralleluniverse.db.quasar;

public interface TXNContainer<T> {
    void addTXNListener(TXNListener<T> listener);

    void removeTXNListener(TXNListener<T> listener);
}
