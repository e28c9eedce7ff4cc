package co.paralleluniverse.db.tree.monitoring;

/**
 * These are read-only attributes whose names JMX takes from the getter names, so renaming a method
 * renames what clients see.
 */
public interface PerfDescendsMXBean {

    /**
     *
     * Total descends
     *
     * @return total number of descent operations
     */
    public int getDescends();

    /**
     * Descend time / total time a worker is active
     *
     * @return descend time / total time
     */
    public float getDescendTimeRatio();

    /**
     * Running SMA for bifurcation level in all descend operations
     *
     * @return average bifurcation level
     */
    public float getAvgDescendBifurcationLevel();

    /**
     * Running SMA for bifurcation level in all xDescend operations (transactional descend operations)
     *
     * @return average xBifurcation level
     */
    public float getAvgDescendXBifurcationLevel();
}
