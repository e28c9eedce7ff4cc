/*
 * Read-only JMX attributes describing how a tree was configured: parallelism, node width and
 * minimum fill, locking choices, backpressure limits and the monitoring type.
 */
package co.paralleluniverse.db.tree.monitoring;

/**
 * The parameters a tree was built with.
 */
public interface DbParamsMXBean {
    boolean isParallel();

    int getNodeWidth();

    int get_m();

    boolean isOptimisticLocking();

    int getOptimisticLockingHeight();

    int getOptimisticLockingRetryLimit();

    boolean isDeferredLocking();

    boolean isPropagateDuringDescend();

    boolean isWideLocks();

    boolean isClimb();

    int getQueueBackpressure();

    int getContentionBackpressure();

    String getMonitoringType();
}
