/*
 * Discards every performance event, because each callback has an empty body, so using this monitor
 * costs only the calls themselves. nanoTime returns 0 instead of reading the clock. A duration
 * computed as the difference of two readings is therefore 0, and it goes to a callback that
 * ignores it anyway.
 */
package co.paralleluniverse.spacebase;

public class NoPerformanceMonitor implements PerformanceMonitor {
    public NoPerformanceMonitor() {
    }

    @Override
    public long nanoTime() {
        // Skips the System.nanoTime call; callers that time work with it still get consistent, if
        // zero, durations.
        return 0;
    }

    @Override
    public void addAsyncPropagate(long nanos) {
    }

    @Override
    public void addClimbAttempt() {
    }

    @Override
    public void addClimbLevels(int levels) {
    }

    @Override
    public void addCollision(LockMode lockMode, long nanos) {
    }

    @Override
    public void addDelete() {
    }

    @Override
    public void addDescend(long nanos) {
    }

    @Override
    public void addDescendXBifurcationLevel(int level, LockMode lockMode) {
    }

    @Override
    public void addInsert() {
    }

    @Override
    public void addJoin() {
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
    public void addPropagate(long nanos) {
    }

    @Override
    public void addQueryResults(int num) {
    }

    @Override
    public void addQueryWithVolume(double volume) {
    }

    @Override
    public void addQueryWithoutVolume() {
    }

    @Override
    public void addSuccessfulClimb(long nanos) {
    }

    @Override
    public void addTransaction() {
    }

    @Override
    public void addUnsuccessfulClimb(int levels, long nanos) {
    }

    @Override
    public void addUpdate(boolean inPlace) {
    }

    @Override
    public void addPendingJob(boolean background) {
    }

    @Override
    public void removePendingJob(boolean background) {
    }
}
