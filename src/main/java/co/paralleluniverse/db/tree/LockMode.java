package co.paralleluniverse.db.tree;

/**
 * Lock modes that operations request on tree nodes.
 */
public enum LockMode {
    /**
     * Shared lock.
     */
    S,
    P,
    /**
     * Exclusive lock.
     */
    X,
    /**
     * Optimistic locking. Doesn't lock anything, so changes must be validated and retried if they aren't valid.
     */
    O
}
