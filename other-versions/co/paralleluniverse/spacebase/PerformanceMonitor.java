/*
 * Callbacks through which the store reports operations, lock collisions, tree descents, climbs and
 * propagations. Durations are in nanoseconds and are measured with the monitor's own nanoTime,
 * which lets NoPerformanceMonitor skip the clock. addPendingJob and removePendingJob must be
 * balanced for each flag value.
 */
package co.paralleluniverse.spacebase;

interface PerformanceMonitor {
    long nanoTime();

    void addAsyncPropagate(long nanos);

    void addClimbAttempt();

    void addClimbLevels(int levels);

    void addCollision(LockMode lockMode, long nanos);

    void addDelete();

    void addDescend(long nanos);

    void addDescendXBifurcationLevel(int level, LockMode lockMode);

    void addInsert();

    void addJoin();

    void addNodeTouch();

    void addOptimisticLockingNode();

    void addOptimisticLockingRetry();

    void addOptimisticLockingTransaction();

    void addPropagate(long nanos);

    void addQueryResults(int num);

    void addQueryWithVolume(double volume);

    void addQueryWithoutVolume();

    void addSuccessfulClimb(long nanos);

    void addTransaction();

    void addUnsuccessfulClimb(int levels, long nanos);

    void addUpdate(boolean inPlace);

    void addPendingJob(boolean background);

    void removePendingJob(boolean background);
}
