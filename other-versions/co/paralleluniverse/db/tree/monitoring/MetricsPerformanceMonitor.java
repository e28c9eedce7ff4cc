/*
 * Records tree activity into named Metrics counters, meters, timers and histograms, one set per
 * product and instance, all built in the constructor and updated by the PerformanceMonitor
 * callbacks. Each callback only increments, marks or times its matching metrics and keeps no other
 * state, so the callbacks need no call order among themselves. When the profileQueries system
 * property is set, descend times and container results are also split by query id. Each id gets a
 * QueryInfo of four metrics, built lazily and kept in a concurrent map.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.common.monitoring.Metrics;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Visit;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import java.util.concurrent.TimeUnit;

import jsr166e.ConcurrentHashMapV8;

public class MetricsPerformanceMonitor implements PerformanceMonitor {
    /**
     * Boolean.getBoolean reads the system property once, at class load, and is true only if its
     * value equals "true" ignoring case. Otherwise the per-query branches in addDescend and
     * addQueryContainerResult are skipped.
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
    private final Timer wait;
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
     * Per-query metrics keyed by the id from Operation.getDesc or addQueryContainerResult. Nothing
     * here removes entries, so each distinct id keeps its QueryInfo for the life of the monitor.
     */
    private final ConcurrentHashMapV8<String, QueryInfo> queryContainerResults = new ConcurrentHashMapV8<>();

    /**
     * Every metric name includes the instance name, so two monitors with the same product but
     * different names get separate metrics.
     */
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
     * MetricRegistry.name joins the non-empty parts with dots. With product "prod" and instance
     * "inst", metric("wait") gives "co.paralleluniverse.prod.wait.inst".
     */
    protected final String metric(String name) {
        return MetricRegistry.name("co.paralleluniverse", productName, name, instanceName);
    }

    /**
     * The instance name goes before the subnames. For example, metric("queryContainerResults",
     * "q1", "time") gives "co.paralleluniverse.prod.queryContainerResults.inst.q1.time", so all
     * per-query metrics of one instance share a prefix.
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
     * Counters rise here and fall in removePendingJob. They show outstanding jobs only if every
     * add is paired with one remove that passes the same background flag.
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
     * Each collision marks the total meter plus exactly one per-mode meter. X goes to xCollisions,
     * and any other mode, null included, goes to sCollisions. The wait time feeds the one wait
     * timer shared by both modes.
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
     * inPlaceUpdates counts a subset of updates, so updates is never below it. For example, 10
     * calls with 4 in place mark 10 and 4.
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
     * Every descend time goes into the global timer. Only when profiling is on, the operation is a
     * Visit and its description is non-null is the time also recorded under that query's
     * QueryInfo.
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
     * Shares climbLevels with addUnsuccessfulClimb. addSuccessfulClimb records no level, so levels
     * for successful climbs reach the histogram only through this method.
     */
    @Override
    public void addClimbLevels(int levels) {
        climbLevels.update(levels);
    }

    @Override
    public void addSuccessfulClimb(long nanos) {
        successfulClimbs.mark();
        climbs.update(nanos, TimeUnit.NANOSECONDS);
    }

    /**
     * Marks and times like addSuccessfulClimb but also records the levels. The climbs timer mixes
     * both outcomes.
     */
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
     * mark(num) adds num events at once, so queryResults divided by queries gives results per
     * query. For example, 3 queries returning 2, 0 and 7 results mark 9.
     */
    @Override
    public void addQueryResults(int num) {
        queryResults.mark(num);
    }

    @Override
    public void addQueryContainerResult(String queryId, QueryResult result) {
        // Returns before the null check and map lookup, so no QueryInfo is ever created while
        // profiling is off.
        if (!PROFILE_QUERIES)
            return;

        if (queryId != null)
            getQueryInfo(queryId).getMeter(result).mark();
    }

    /**
     * X-mode levels go into both histograms and other modes only into the general one, so
     * descendBifurcationLevels receives every call.
     */
    @Override
    public void addDescendXBifurcationLevel(int level, LockMode lockMode) {
        if (lockMode == LockMode.X)
            descendXBifurcationLevels.update(level);
        descendBifurcationLevels.update(level);
    }

    /**
     * Both callers check for null before calling. computeIfAbsent builds at most one QueryInfo per
     * id, even under concurrent calls.
     */
    private QueryInfo getQueryInfo(String queryId) {
        if (queryId == null)
            return null;
        return queryContainerResults.computeIfAbsent(queryId, new ConcurrentHashMapV8.Fun<String, QueryInfo>() {
            @Override
            public QueryInfo apply(String queryId) {
                return new QueryInfo(queryId);
            }
        });
    }

    /**
     * Inner rather than static so its constructor can call the outer metric method, naming each
     * metric with this monitor's product and instance plus the query id.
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
         * Maps the three QueryResult values to their meters. Any other value, null included,
         * throws AssertionError instead of returning null.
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
