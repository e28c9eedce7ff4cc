/*
 * Callback interface through which the tree reports operation counts, pending jobs, lock
 * collisions, optimistic-locking events, descend, climb and propagation timings, and per-query
 * container results. Durations are passed as nanoseconds. nanoTime lets callers take timestamps
 * from the same monitor, and an implementation may return a constant there when it records
 * nothing.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.db.tree.Scheduler;

public interface PerformanceMonitor {
    long nanoTime();

    void addPendingJob(boolean background);

    void removePendingJob(boolean background);

    void addInsert();

    void addDelete();

    void addUpdate(boolean inPlace);

    void addTransaction();

    void addQuery();

    void addQueryResults(int num);

    /**
     * The shown implementations accept a null queryId and record nothing for it.
     */
    void addQueryContainerResult(String queryId, QueryResult result);

    void addJoin();

    void addAsyncPropagate(long nanos);

    void addPropagate(long nanos);

    void addDescend(Scheduler.Operation op, long nanos);

    void addDescendXBifurcationLevel(int level, LockMode lockMode);

    void addNodeTouch();

    void addOptimisticLockingNode();

    void addOptimisticLockingRetry();

    void addOptimisticLockingTransaction();

    void addCollision(LockMode lockMode, long nanos);

    void addClimbAttempt();

    void addClimbLevels(int levels);

    void addSuccessfulClimb(long nanos);

    void addUnsuccessfulClimb(int levels, long nanos);
}
