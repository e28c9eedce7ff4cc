// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.concurrent.forkjoin;

/**
 * A read-write lock whose waiting tasks the fork/join scheduler counts. The lock itself is the
 * one the store's Locker holds; this names only what the scheduler reads.
 */
public interface ForkJoinReadWriteLock {
    /**
     * How many tasks are waiting for the lock.
     */
    int queueLength();
}
