/*
 * Declares an MXBean that exposes the tree's performance figures two ways: as one PerfInfo object
 * through getPerfInfo, and as flat int and float attributes grouped into transactions, locks,
 * descends and climbs, alongside a refresh operation. PerfTransactions takes an implementation of
 * it and serves each of its own attributes by calling into it.
 */
package co.paralleluniverse.spacebase.monitoring;

public interface PerfMXBean {

    public PerfInfo getPerfInfo();

    public void refresh();

    //Transactions
    public int getTransactions();

    public int getDeletes();

    public int getInserts();

    public int getUpdates();

    public float getInPlaceUpdatesRatio();

    public int getJoins();

    public int getQueries();

    public int getQueriesWithVolume();

    public int getQueriesWithoutVolume();

    public float getAvgQueryResults();

    public float getAvgQueryVolume();

    public int getQueueLength();

    public int getPendingJobs();

    public int getPendingBackgroundJobs();

    public int getTotalNodeTouches();

    public int getTotalPropagations();

    public float getPropagateTimeRatio();

    public int getAsyncPropagations();

    public float getAsyncTimeRatio();

    //Locks
    public int getCollisions();

    /**
     * The lower-case s and x after get make the JMX attribute names sCollisions and xCollisions,
     * so renaming these methods renames the attributes clients see.
     */
    public int getsCollisions();

    public int getxCollisions();

    public float getWaitTimeRatio();

    public int getOptimisticLockingNodes();

    public int getOptimisticLockingRetries();

    public int getOptimisticLockingTransactions();

    //Descends
    public int getDescends();

    public float getDescendTimeRatio();

    public float getAvgDescendBifurcationLevel();

    public float getAvgDescendXBifurcationLevel();

    //Climbs
    public int getClimbAttempts();

    public int getSuccessfulClimbs();

    public int getUnsuccessfulClimbs();

    public float getAvgClimbLevels();

    public float getClimbTimeRatio();
}
