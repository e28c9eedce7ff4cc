package co.paralleluniverse.db.tree.monitoring;

/**
 * JMX attribute names are the method names minus get, so these appear as sCollisions and
 * xCollisions beside Collisions; renaming a method renames its attribute.
 */
public interface PerfLockingMXBean {

    /**
     * Returns total lock collisions
     *
     * @return collisions
     */
    public int getCollisions();

    /**
     * Total lock collisions for shared locks
     *
     * @return number of lock collisions for shared locks
     */
    public int getsCollisions();

    /**
     * Total lock collisions for exclusive locks
     *
     * @return number of lock collisions for exclusive locks
     */
    public int getxCollisions();

    /**
     * Wait time / total time a worker is active
     *
     * @return wait time / total time a worker is active
     */
    public float getWaitTimeRatio();

    /**
     * Gets the number of optimistically locked nodes
     *
     * @return number of optimistically locked nodes
     */
    public int getOptimisticLockingNodes();

    /**
     * Gets the number of optimistic locking retries
     *
     * @return number of optimistic locking retries
     */
    public int getOptimisticLockingRetries();

    /**
     * Gets the number of optimistically locked transactions
     *
     * @return number of optimistically locked transactions
     */
    public int getOptimisticLockingTransactions();
}
