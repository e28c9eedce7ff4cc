/*
 * Records the store's performance events in Yammer metrics, with one metric per event kind. Each
 * metric is registered under the group co.paralleluniverse, the type SpaceBase and the instance
 * name as scope. The constructor creates every counter, meter, timer and histogram once, and each
 * PerformanceMonitor callback then only updates the matching fields. Counters track work in flight
 * and meters track event rates per second. Timers take nanosecond durations that callers measure
 * with nanoTime, and histograms keep value distributions. Some callbacks feed several metrics, so
 * one event can show up both in a total and in a breakdown.
 */
package co.paralleluniverse.spacebase;

import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.Timer;

import java.util.concurrent.TimeUnit;

class MetricsPerformanceMonitor implements PerformanceMonitor {
    private final String instanceName;
    private final Counter pendingJobs;
    private final Counter pendingBackgroundJobs;
    private final Meter collisions;
    private final Meter xCollisions;
    private final Meter sCollisions;
    private final Meter optimisticLockingTransactions;
    private final Meter optimisticLockingRetries;
    private final Meter optimisticLockingNodes;
    private final Timer wait;
    private final Meter transactions;
    private final Meter inserts;
    private final Meter deletes;
    private final Meter updates;
    private final Meter inPlaceUpdates;
    private final Meter joins;
    private final Meter queriesWithVolume;
    private final Meter queriesWithoutVolume;
    private final Meter queryResults;
    private final Histogram queryVolume;
    private final Meter nodeTouches;
    private final Timer descends;
    private final Histogram descendXBifurcationLevels;
    private final Histogram descendBifurcationLevels;
    private final Timer climbs;
    private final Meter successfulClimbs;
    private final Meter unsuccessfulClimbs;
    private final Histogram climbLevels;
    private final Meter climbAttempts;
    private final Timer propagations;
    private final Timer asyncPropagations;

    public MetricsPerformanceMonitor(String name) {
        // Must be set before the first metric() call below, because metric() reads it; if it were
        // set later, every metric name would get a null scope.
        this.instanceName = name;
        this.pendingJobs = Metrics.newCounter(metric("pending-jobs"));
        this.pendingBackgroundJobs = Metrics.newCounter(metric("pending-background-jobs"));
        // Meters count events and report their rate per second, labelled with the given event
        // type.
        this.collisions = Metrics.newMeter(metric("collisions"), "collision", TimeUnit.SECONDS);
        this.xCollisions = Metrics.newMeter(metric("X-collisions"), "collision", TimeUnit.SECONDS);
        this.sCollisions = Metrics.newMeter(metric("S-collisions"), "collision", TimeUnit.SECONDS);
        this.optimisticLockingTransactions = Metrics.newMeter(metric("optimisticLockingTransactions"), "transaction", TimeUnit.SECONDS);
        this.optimisticLockingRetries = Metrics.newMeter(metric("optimisticLockingRetries"), "retry", TimeUnit.SECONDS);
        this.optimisticLockingNodes = Metrics.newMeter(metric("optimisticLockingNodes"), "nodes", TimeUnit.SECONDS);
        // Timers store durations converted to microseconds and report call rates per second;
        // callers pass nanoseconds, as in addCollision.
        this.wait = Metrics.newTimer(metric("wait"), TimeUnit.MICROSECONDS, TimeUnit.SECONDS);
        this.transactions = Metrics.newMeter(metric("transactions"), "transaction", TimeUnit.SECONDS);
        this.inserts = Metrics.newMeter(metric("inserts"), "op", TimeUnit.SECONDS);
        this.deletes = Metrics.newMeter(metric("deletes"), "op", TimeUnit.SECONDS);
        this.updates = Metrics.newMeter(metric("updates"), "op", TimeUnit.SECONDS);
        this.inPlaceUpdates = Metrics.newMeter(metric("inPlaceUpdates"), "op", TimeUnit.SECONDS);
        this.joins = Metrics.newMeter(metric("joins"), "op", TimeUnit.SECONDS);
        this.queriesWithVolume = Metrics.newMeter(metric("queriesWithVolume"), "query", TimeUnit.SECONDS);
        this.queriesWithoutVolume = Metrics.newMeter(metric("queriesWithoutVolume"), "query", TimeUnit.SECONDS);
        this.queryResults = Metrics.newMeter(metric("queryResults"), "result", TimeUnit.SECONDS);
        // true selects a biased histogram, which weights recent samples more heavily than old
        // ones.
        this.queryVolume = Metrics.newHistogram(metric("queryVolume"), true);
        this.nodeTouches = Metrics.newMeter(metric("nodeTouches"), "nodeTouch", TimeUnit.SECONDS);
        this.descends = Metrics.newTimer(metric("descends"), TimeUnit.MICROSECONDS, TimeUnit.SECONDS);
        this.descendXBifurcationLevels = Metrics.newHistogram(metric("descendXBifurcationLevels"), true);
        this.descendBifurcationLevels = Metrics.newHistogram(metric("descendBifurcationLevels"), true);
        this.climbs = Metrics.newTimer(metric("climbs"), TimeUnit.MICROSECONDS, TimeUnit.SECONDS);
        this.successfulClimbs = Metrics.newMeter(metric("successfulClimbs"), "climb", TimeUnit.SECONDS);
        this.unsuccessfulClimbs = Metrics.newMeter(metric("unsuccessfulClimbs"), "climb", TimeUnit.SECONDS);
        this.climbLevels = Metrics.newHistogram(metric("climbLevels"), true);
        this.climbAttempts = Metrics.newMeter(metric("climbAttempts"), "climb", TimeUnit.SECONDS);
        this.propagations = Metrics.newTimer(metric("propagations"), TimeUnit.MICROSECONDS, TimeUnit.SECONDS);
        this.asyncPropagations = Metrics.newTimer(metric("asyncPropagations"), TimeUnit.MICROSECONDS, TimeUnit.SECONDS);
    }

    private MetricName metric(String name) {
        // Metrics of this monitor differ only in the third part: metric("inserts") for instance
        // "a" gives group co.paralleluniverse, type SpaceBase, name inserts and scope a.
        return new MetricName("co.paralleluniverse", "SpaceBase", name, instanceName);
    }

    @Override
    public long nanoTime() {
        // Real clock reading, so callers can subtract two readings and pass the difference as the
        // nanos argument of the timed callbacks.
        return System.nanoTime();
    }

    /**
     * Each addPendingJob must be matched by a removePendingJob with the same flag, or the chosen
     * counter stays raised; background jobs and other jobs are counted separately.
     */
    @Override
    public void addPendingJob(boolean background) {
        (background ? pendingBackgroundJobs : pendingJobs).inc();
    }

    @Override
    public void removePendingJob(boolean background) {
        (background ? pendingBackgroundJobs : pendingJobs).dec();
    }

    @Override
    public void addCollision(LockMode lockMode, long nanos) {
        // Every collision adds to the total and to one per-mode meter: only X goes to xCollisions,
        // while S, P and O all go to sCollisions. The wait time goes to the shared wait timer.
        collisions.mark();
        (lockMode == LockMode.X ? xCollisions : sCollisions).mark();
        wait.update(nanos, TimeUnit.NANOSECONDS);
    }

    @Override
    public void addOptimisticLockingTransaction() {
        optimisticLockingTransactions.mark();
    }

    @Override
    public void addOptimisticLockingNode() {
        optimisticLockingNodes.mark();
    }

    @Override
    public void addOptimisticLockingRetry() {
        optimisticLockingRetries.mark();
    }

    @Override
    public void addTransaction() {
        transactions.mark();
    }

    @Override
    public void addInsert() {
        inserts.mark();
    }

    @Override
    public void addUpdate(boolean inPlace) {
        // Every update is counted in updates and in-place ones also in inPlaceUpdates, so the
        // latter is a subset, not a complement.
        updates.mark();
        if (inPlace)
            inPlaceUpdates.mark();
    }

    @Override
    public void addDelete() {
        deletes.mark();
    }

    @Override
    public void addQueryWithVolume(double volume) {
        queriesWithVolume.mark();
        // Histograms hold longs, so the volume is scaled by one million and truncated: 0.0025
        // becomes 2500, and anything below 0.000001 becomes 0.
        queryVolume.update((long) (volume * 1000000));
    }

    @Override
    public void addQueryWithoutVolume() {
        queriesWithoutVolume.mark();
    }

    @Override
    public void addJoin() {
        joins.mark();
    }

    @Override
    public void addNodeTouch() {
        nodeTouches.mark();
    }

    @Override
    public void addDescend(long nanos) {
        descends.update(nanos, TimeUnit.NANOSECONDS);
    }

    @Override
    public void addClimbAttempt() {
        climbAttempts.mark();
    }

    @Override
    public void addClimbLevels(int levels) {
        climbLevels.update(levels);
    }

    @Override
    public void addSuccessfulClimb(long nanos) {
        // A successful climb records only its time; levels reach climbLevels through
        // addClimbLevels or addUnsuccessfulClimb. The climbs timer holds both successful and
        // unsuccessful climbs.
        successfulClimbs.mark();
        climbs.update(nanos, TimeUnit.NANOSECONDS);
    }

    @Override
    public void addUnsuccessfulClimb(int levels, long nanos) {
        unsuccessfulClimbs.mark();
        climbLevels.update(levels);
        climbs.update(nanos, TimeUnit.NANOSECONDS);
    }

    @Override
    public void addPropagate(long nanos) {
        propagations.update(nanos, TimeUnit.NANOSECONDS);
    }

    @Override
    public void addAsyncPropagate(long nanos) {
        asyncPropagations.update(nanos, TimeUnit.NANOSECONDS);
    }

    @Override
    public void addQueryResults(int num) {
        // mark(num) adds num events at once, so a query returning 7 results raises the count by 7,
        // and 0 adds nothing.
        queryResults.mark(num);
    }

    @Override
    public void addDescendXBifurcationLevel(int level, LockMode lockMode) {
        // An X-mode level goes to both histograms and any other mode only to
        // descendBifurcationLevels, so the second holds all levels and the first the exclusive
        // subset.
        if (lockMode == LockMode.X)
            descendXBifurcationLevels.update(level);
        descendBifurcationLevels.update(level);
    }
}
