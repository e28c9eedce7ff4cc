/*
 * Management interface exposing tree performance statistics as read-only attributes. Counts are
 * ints, averages and time ratios are floats, and the per-query profile is a map of string keys to
 * maps of string keys to integers. By the MXBean naming rule, each getX method appears as
 * attribute X, and refresh appears as an operation.
 */
package co.paralleluniverse.db.tree.monitoring;

import java.util.Map;

public interface PerfMXBean {
    PerfInfo getPerfInfo();

    void refresh();

    int getTransactions();

    int getDeletes();

    int getInserts();

    int getUpdates();

    float getInPlaceUpdatesRatio();

    int getJoins();

    int getQueries();

    float getAvgQueryResults();

    Map<String, Map<String, Integer>> getQueryProfile();

    int getQueueLength();

    int getPendingJobs();

    int getPendingBackgroundJobs();

    int getTotalNodeTouches();

    int getTotalPropagations();

    float getPropagateTimeRatio();

    int getAsyncPropagations();

    float getAsyncTimeRatio();

    int getCollisions();

    /**
     * The lowercase letter after "get" makes the attribute names sCollisions and xCollisions.
     */
    int getsCollisions();

    int getxCollisions();

    float getWaitTimeRatio();

    int getOptimisticLockingNodes();

    int getOptimisticLockingRetries();

    int getOptimisticLockingTransactions();

    int getDescends();

    float getDescendTimeRatio();

    float getAvgDescendBifurcationLevel();

    float getAvgDescendXBifurcationLevel();

    int getClimbAttempts();

    int getSuccessfulClimbs();

    int getUnsuccessfulClimbs();

    float getAvgClimbLevels();

    float getClimbTimeRatio();
}
