package co.paralleluniverse.db.quasar;

/**
 * Something that grants access to elements inside a transaction.
 */
public interface TXNal<T> {
    boolean canRead(T elem);

    boolean canWrite(T elem);
}
