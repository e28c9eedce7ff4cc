package co.paralleluniverse.spacebase.monitoring;

import java.util.Map;

/**
 * JMX derives attribute names from these getters, so renaming one, such as getParalellism, renames
 * the attribute clients see. Status, ForkJoinInfo and the Map must each map to JMX open types.
 */
public interface ForkJoinPoolMXBean {

    /**
     * Runs shutdown
     */
    public void shutdown();

    /**
     * Runs shutdownNow
     */
    public void shutdownNow();

    /**
     * Gets ForkJoinPool's async mode
     *
     * @return true if the pool is in async mode
     */
    public boolean getAsyncMode();

    /**
     * Gets parallelism level
     *
     * @return parallelism level
     */
    public int getParalellism();

    /**
     * Gets pool size
     *
     * @return pool size
     */
    public int getPoolSize();

    /**
     * Retrieves the ForkJoin pool's status
     *
     * @return ForkJoin pool's status
     */
    public JMXForkJoinPoolMonitor.Status getStatus();

    /**
     * Gets debug info about the ForkJoin pool
     *
     * @return ForkJoinInfo
     */
    public ForkJoinInfo getInfo();

    /**
     * Gets stats about the most contended locks.
     *
     * @return a Map with the lock reference and the number of contentions
     */
    public Map<String, Integer> getHighContentionLocks();

}
