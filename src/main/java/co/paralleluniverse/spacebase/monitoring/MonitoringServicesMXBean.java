package co.paralleluniverse.spacebase.monitoring;

/**
 * Each get or is method paired with a set method forms one read-write JMX attribute, such as
 * PerformanceTimerPeriod and PerformanceUpdates, and the start and stop methods appear as
 * operations. Renaming only one half of a pair splits it into two attributes.
 */
public interface MonitoringServicesMXBean {

    /**
     * @return the perfTimerPeriod
     */
    public int getPerformanceTimerPeriod();

    /**
     * @return the structuraltimerPeriod
     */
    public int getStructuraltimerPeriod();

    /**
     * @return the perfUpdates
     */
    public boolean isPerformanceUpdates();

    /**
     * @return the structuralUpdates
     */
    public boolean isStructuralUpdates();

    /**
     * @param perfTimerPeriod the perfTimerPeriod to set
     */
    public void setPerformanceTimerPeriod(int perfTimerPeriod);

    /**
     * @param structuraltimerPeriod the structuraltimerPeriod to set
     */
    public void setStructuraltimerPeriod(int structuraltimerPeriod);

    /**
     * Start sending performance data updates
     */
    public void startPerformanceUpdates();

    /**
     * Start sending structural data updates
     */
    public void startStructuralUpdates();

    /**
     * Stop sending performance data updates
     */
    public void stopPerformanceUpdates();

    /**
     * Stop sending structural data updates
     */
    public void stopStructuralUpdates();

    /**
     * @param perfUpdates the perfUpdates to set
     */
    public void setPerformanceUpdates(boolean perfUpdates);

    /**
     * @param structuralUpdates the structuralUpdates to set
     */
    public void setStructuralUpdates(boolean structuralUpdates);
}
