/*
 * Records the tree engine's events as Dropwizard metrics created through Metrics. The constructor
 * creates every metric up front, and metric() builds the dotted names from the product and
 * instance names. Each event method then marks a meter, updates a timer or histogram, or adjusts a
 * counter. Per-query profiling is switched on by a system property and keys a lazily filled
 * concurrent map of QueryInfo by query id. addDescend and addQueryContainerResult are the only
 * writers to that map.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.common.monitoring.Metrics;
import co.paralleluniverse.concurrent.util.MapUtil;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Visit;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

public class MetricsPerformanceMonitor implements PerformanceMonitor {
    /**
     * Read once when the class loads; Boolean.getBoolean is true only if the property's value is
     * "true", ignoring case. When false, no per-query timers or result meters are ever created.
     */
    private static final boolean PROFILE_QUERIES = Boolean.getBoolean("co.paralleluniverse.db.monitoring.profileQueries");
    private final String productName;
    private final String instanceName;
    private final Counter pendingJobs;
    private final Counter pendingBackgroundJobs;
    private final Meter collisions;
    private final Meter xCollisions;
    private final Meter sCollisions;
    private final Meter optimisticLockingTransactions;
    private final Meter optimisticLockingRetries;
    private final Meter optimisticLockingNodes;
    private final Timer wait; // time spent waiting on lock collisions
    private final Meter transactions;
    private final Meter inserts;
    private final Meter deletes;
    private final Meter updates;
    private final Meter queries;
    private final Meter inPlaceUpdates;
    private final Meter joins;
    private final Meter queryResults;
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
    /**
     * putIfAbsent on this map in getQueryInfo keeps a single QueryInfo per query id.
     */
    private final ConcurrentMap<String, QueryInfo> queryContainerResults = MapUtil.newConcurrentHashMap();

    public MetricsPerformanceMonitor(String productName, String name) {
        this.productName = productName;
        this.instanceName = name;

        this.pendingJobs = Metrics.counter(metric("pending-jobs"));
        this.pendingBackgroundJobs = Metrics.counter(metric("pending-background-jobs"));
        this.collisions = Metrics.meter(metric("collisions"));
        this.xCollisions = Metrics.meter(metric("X-collisions"));
        this.sCollisions = Metrics.meter(metric("S-collisions"));
        this.optimisticLockingTransactions = Metrics.meter(metric("optimisticLockingTransactions"));
        this.optimisticLockingRetries = Metrics.meter(metric("optimisticLockingRetries"));
        this.optimisticLockingNodes = Metrics.meter(metric("optimisticLockingNodes"));
        this.wait = Metrics.timer(metric("wait"));
        this.transactions = Metrics.meter(metric("transactions"));
        this.inserts = Metrics.meter(metric("inserts"));
        this.deletes = Metrics.meter(metric("deletes"));
        this.updates = Metrics.meter(metric("updates"));
        this.inPlaceUpdates = Metrics.meter(metric("inPlaceUpdates"));
        this.queries = Metrics.meter(metric("queries"));
        this.joins = Metrics.meter(metric("joins"));
        this.queryResults = Metrics.meter(metric("queryResults"));
        this.nodeTouches = Metrics.meter(metric("nodeTouches"));
        this.descends = Metrics.timer(metric("descends"));
        this.descendXBifurcationLevels = Metrics.histogram(metric("descendXBifurcationLevels"));
        this.descendBifurcationLevels = Metrics.histogram(metric("descendBifurcationLevels"));
        this.climbs = Metrics.timer(metric("climbs"));
        this.successfulClimbs = Metrics.meter(metric("successfulClimbs"));
        this.unsuccessfulClimbs = Metrics.meter(metric("unsuccessfulClimbs"));
        this.climbLevels = Metrics.histogram(metric("climbLevels"));
        this.climbAttempts = Metrics.meter(metric("climbAttempts"));
        this.propagations = Metrics.timer(metric("propagations"));
        this.asyncPropagations = Metrics.timer(metric("asyncPropagations"));
    }

    /**
     * Produces "co.paralleluniverse.<product>.<name>.<instance>"; for example, product
     * "SpaceBase", name "inserts" and instance "t1" give
     * "co.paralleluniverse.SpaceBase.inserts.t1".
     */
    protected final String metric(String name) {
        return MetricRegistry.name("co.paralleluniverse", productName, name, instanceName);
    }

    /**
     * Same order as the one-name overload, with the subnames appended after the instance name. For
     * example, ("queryContainerResults", "q1", "NONE") gives
     * "co.paralleluniverse.<product>.queryContainerResults.<instance>.q1.NONE".
     */
    protected final String metric(String name, String... subnames) {
        final String[] names = new String[3 + subnames.length];
        names[0] = productName;
        names[1] = name;
        names[2] = instanceName;
        System.arraycopy(subnames, 0, names, 3, subnames.length);
        return MetricRegistry.name("co.paralleluniverse", names);
    }

    @Override
    public long nanoTime() {
        return System.nanoTime();
    }

    /**
     * The flag picks one of two counters, so each add must be paired with a remove that passes the
     * same flag, or both counts drift.
     */
    @Override
    public void addPendingJob(boolean background) {
        (background ? pendingBackgroundJobs : pendingJobs).inc();
    }

    @Override
    public void removePendingJob(boolean background) {
        (background ? pendingBackgroundJobs : pendingJobs).dec();
    }

    /**
     * Every collision marks the total meter and exactly one mode meter; any mode other than X is
     * counted as an S collision. The waited time goes to the shared wait timer.
     */
    @Override
    public void addCollision(LockMode lockMode, long nanos) {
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

    /**
     * updates counts every update, and inPlaceUpdates counts only the in-place subset of them.
     */
    @Override
    public void addUpdate(boolean inPlace) {
        updates.mark();
        if (inPlace)
            inPlaceUpdates.mark();
    }

    @Override
    public void addDelete() {
        deletes.mark();
    }

    @Override
    public void addJoin() {
        joins.mark();
    }

    @Override
    public void addQuery() {
        queries.mark();
    }

    @Override
    public void addNodeTouch() {
        nodeTouches.mark();
    }

    /**
     * The global descend timer always gets the time. A per-query timer also gets it only when
     * profiling is on, the operation is a Visit and its description is non-null, because that
     * description is used as the query id.
     */
    @Override
    public void addDescend(Scheduler.Operation op, long nanos) {
        descends.update(nanos, TimeUnit.NANOSECONDS);
        if (PROFILE_QUERIES && op instanceof Visit) {
            final String queryId = op.getDesc();
            if (queryId != null)
                getQueryInfo(queryId).time.update(nanos, TimeUnit.NANOSECONDS);
        }
    }

    @Override
    public void addClimbAttempt() {
        climbAttempts.mark();
    }

    /**
     * climbLevels is also fed by addUnsuccessfulClimb, so it mixes both sources.
     */
    @Override
    public void addClimbLevels(int levels) {
        climbLevels.update(levels);
    }

    /**
     * Successful and unsuccessful climbs share the climbs timer and are told apart only by their
     * two meters.
     */
    @Override
    public void addSuccessfulClimb(long nanos) {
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

    /**
     * Marks by num, so the rate counts results rather than calls; for example, three calls
     * returning 4, 0 and 2 add 6.
     */
    @Override
    public void addQueryResults(int num) {
        queryResults.mark(num);
    }

    /**
     * Does nothing unless profiling is on, and null ids are skipped. A result that is not NONE,
     * SOME or ALL makes getMeter throw.
     */
    @Override
    public void addQueryContainerResult(String queryId, QueryResult result) {
        if (!PROFILE_QUERIES)
            return;
        if (queryId != null) {
            getQueryInfo(queryId).getMeter(result).mark();
        }
    }

    /**
     * Every level goes into descendBifurcationLevels, and X-mode levels go into the X histogram as
     * well, so the X histogram is a subset of the other.
     */
    @Override
    public void addDescendXBifurcationLevel(int level, LockMode lockMode) {
        if (lockMode == LockMode.X)
            descendXBifurcationLevels.update(level);
        descendBifurcationLevels.update(level);
    }

    /**
     * A new QueryInfo, with its four metric lookups, is built on every call, even when the id is
     * already mapped. putIfAbsent keeps the first one stored, and that stored instance is what
     * callers always get back.
     */
    private QueryInfo getQueryInfo(String queryId) {
        if (queryId == null)
            return null;
        QueryInfo newValue = new QueryInfo(queryId);
        QueryInfo oldValue = queryContainerResults.putIfAbsent(queryId, newValue);
        return oldValue != null ? oldValue : newValue;
    }

    /**
     * Non-static so that its constructor can use the outer metric() and share the product and
     * instance names.
     */
    private class QueryInfo {
        final Timer time;
        final Meter none;
        final Meter some;
        final Meter all;

        public QueryInfo(String queryId) {
            this.time = Metrics.timer(metric("queryContainerResults", queryId, "time"));
            this.none = Metrics.meter(metric("queryContainerResults", queryId, "NONE"));
            this.some = Metrics.meter(metric("queryContainerResults", queryId, "SOME"));
            this.all = Metrics.meter(metric("queryContainerResults", queryId, "ALL"));
        }

        /**
         * Any value other than the three results, including null, ends in an AssertionError.
         */
        Meter getMeter(QueryResult result) {
            if (result == QueryResult.NONE)
                return none;
            if (result == QueryResult.SOME)
                return some;
            if (result == QueryResult.ALL)
                return all;
            throw new AssertionError();
        }
    }
}
