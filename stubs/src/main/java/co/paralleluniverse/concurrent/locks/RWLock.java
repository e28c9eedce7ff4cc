// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.concurrent.locks;

/**
 * A read-write lock held by an owner object (a transaction), not by a thread: a lock taken for an
 * owner may be released from any thread. Shared holds are counted, so an owner may hold S more
 * than once; an exclusive hold is not reentrant.
 */
public interface RWLock {
    boolean tryLock(boolean exclusive, Object owner);

    /**
     * Blocks until the lock is held; inside a fork/join worker the wait is a managed block.
     */
    void lock(boolean exclusive, Object owner);

    void unlock(boolean exclusive, Object owner);

    /**
     * Turns the owner's exclusive hold into a shared one, letting other readers in.
     */
    void downgrade(Object owner);

    /**
     * The owner holding the lock exclusively, or null.
     */
    Object getWriter();
}
