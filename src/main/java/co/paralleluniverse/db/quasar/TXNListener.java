package co.paralleluniverse.db.quasar;

/**
 * Told when a transaction block begins and ends on the current strand.
 */
public interface TXNListener<T> {
    void begin(TXN<T> txn);

    void end();
}
