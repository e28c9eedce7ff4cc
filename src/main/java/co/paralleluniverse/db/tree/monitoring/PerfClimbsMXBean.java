package co.paralleluniverse.db.tree.monitoring;

/**
 * Every method is a getter, so JMX exposes only read-only attributes, each read from the matching
 * PerfInfo field.
 */
public interface PerfClimbsMXBean {

    /**
     * Gets a count of all climb operations
     *
     * @return number of climb operations
     */
    public int getClimbAttempts();

    /**
     * Gets number of successful climb operations
     *
     * @return number of successful climb operations
     */
    public int getSuccessfulClimbs();

    /**
     * Gets number of unsuccessful climb operations
     *
     * @return number of unsuccessful climb operations
     */
    public int getUnsuccessfulClimbs();

    /**
     * A running SMA for average levels traversed to find a root
     *
     * @return Average levels traversed to find a root
     */
    public float getAvgClimbLevels();

    /**
     * Climb time / total time a worker is active
     *
     * @return Climb time / total time a worker is active
     */
    public float getClimbTimeRatio();
}
