package co.paralleluniverse.db.tree;

public interface DBase<T> {
    /**
     * Returns this database's name
     */
    String getName();

    /**
     * The setting applies to the calling thread only.
     */
    void setCurrentThreadAsynchronous(boolean value);

    boolean isCurrentThreadAsynchronous();

    void joinAllPendingOperations() throws InterruptedException;

    DbStore getStore();

    /**
     * Closes this instance. Perform any necessary clean up.
     */
    void shutdown();
}
