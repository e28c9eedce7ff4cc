/*
 * Implements every PerformanceMonitor callback as a method that does nothing, so code that needs a
 * monitor can run without collecting statistics and without null checks on the monitor. The one
 * method with a result, nanoTime, returns a constant instead of reading a clock.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.db.tree.Scheduler;

public class NoPerformanceMonitor implements PerformanceMonitor {
    /**
     * Because every reading is 0, any duration a caller computes as the difference of two readings
     * is 0. Those durations are passed only to methods here that discard them.
     */
    @Override
    public long nanoTime() {
        return 0;
    }

    @Override
    public void addPendingJob(boolean background) {
    }

    @Override
    public void removePendingJob(boolean background) {
    }

    @Override
    public void addInsert() {
    }

    @Override
    public void addDelete() {
    }

    @Override
    public void addUpdate(boolean inPlace) {
    }

    @Override
    public void addTransaction() {
    }

    @Override
    public void addQuery() {
    }

    @Override
    public void addQueryResults(int num) {
    }

    @Override
    public void addQueryContainerResult(String queryId, QueryResult result) {
    }

    @Override
    public void addJoin() {
    }

    @Override
    public void addAsyncPropagate(long nanos) {
    }

    @Override
    public void addPropagate(long nanos) {
    }

    @Override
    public void addDescend(Scheduler.Operation op, long nanos) {
    }

    @Override
    public void addDescendXBifurcationLevel(int level, LockMode lockMode) {
    }

    @Override
    public void addNodeTouch() {
    }

    @Override
    public void addOptimisticLockingNode() {
    }

    @Override
    public void addOptimisticLockingRetry() {
    }

    @Override
    public void addOptimisticLockingTransaction() {
    }

    @Override
    public void addCollision(LockMode lockMode, long nanos) {
    }

    @Override
    public void addClimbAttempt() {
    }

    @Override
    public void addClimbLevels(int levels) {
    }

    @Override
    public void addSuccessfulClimb(long nanos) {
    }

    @Override
    public void addUnsuccessfulClimb(int levels, long nanos) {
    }
}
