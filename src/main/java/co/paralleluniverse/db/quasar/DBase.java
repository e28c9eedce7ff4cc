package co.paralleluniverse.db.quasar;

import co.paralleluniverse.db.tree.DbStore;
import co.paralleluniverse.db.tree.DbToken;
import co.paralleluniverse.fibers.SuspendExecution;

/**
 * A named tree-backed database. The asynchrony mode and the migration watch are set per current
 * strand, not per tree.
 */
public interface DBase<T> extends TXNContainer<T> {
    /**
     * Returns the name of this tree.
     */
    String getName();

    /**
     * Sets whether operations on the current strand must be asynchronous.
     */
    void setCurrentStrandAsynchronous(boolean value);

    /**
     * Returns the asynchrony mode set for the current strand.
     */
    boolean isCurrentStrandAsynchronous();

    /**
     * Waits for all previously forked operations on this tree to end.
     */
    void joinAllPendingOperations() throws InterruptedException, SuspendExecution;

    /**
     * Watches (on the calling thread) for transactions (fork/join operations) on a specific key.
     * When the transaction moves to the migrating state (i.e. begins to migrate), the registered callback is called by the calling thread.
     * Watch can be removed by passing {@code null} as the key.
     *
     * @param key the key to be watched
     * @param listener the registered callback
     */
    void setMigrationWatchOn(DbToken key, MigrationListener listener);

    DbStore getStore();

    void shutdown();
}
