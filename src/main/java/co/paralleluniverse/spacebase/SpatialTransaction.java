package co.paralleluniverse.spacebase;

/**
 * The body of a transaction. Its inserts, updates and deletes take effect together.
 */
public interface SpatialTransaction<T> {
    void run(StoreUpdater<T> updater);
}
