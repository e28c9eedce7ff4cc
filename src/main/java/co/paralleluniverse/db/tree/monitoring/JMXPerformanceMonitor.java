/*
 * Collects performance events from the tree store into Counter objects and publishes periodic
 * snapshots of them over JMX. The add* methods only bump counters. refresh, run on a "perfTimer"
 * notification or called directly, calls collectAndResetCounters: collect copies the counters into
 * plain fields and derives averages and per-interval time ratios, reset zeroes the counters and
 * restarts the interval clock, and a new PerfInfo snapshot is built and sent in an
 * AttributeChangeNotification. Getters mostly return the last snapshot rather than live counts.
 * Store and scheduler are held weakly, and once either is gone the bean unregisters itself and its
 * five sub-beans.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.common.monitoring.Counter;
import co.paralleluniverse.common.monitoring.MonitoringServices;
import co.paralleluniverse.common.util.Objects;
import co.paralleluniverse.concurrent.util.MapUtil;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Visit;

import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import javax.management.AttributeChangeNotification;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.StandardEmitterMBean;

public class JMXPerformanceMonitor extends StandardEmitterMBean implements PerformanceMonitor, PerfMXBean, NotificationListener, NotificationEmitter {
    /**
     * Read once when the class loads. When false, addDescend skips per-query profiling and
     * addQueryContainerResult returns at once, so queryContainerResults stays empty and
     * queryProfile is an empty map.
     */
    private static final boolean PROFILE_QUERIES = Boolean.getBoolean("co.paralleluniverse.db.monitoring.profileQueries");
    /**
     * Weak, so monitoring does not keep the store or scheduler reachable. Both stay null until
     * setStore, and while null the liveness checks are skipped.
     */
    private WeakReference<Object> store;
    private WeakReference<Scheduler<?>> scheduler;
    private final String name;
    /**
     * Set only after platform registration succeeds. While false, collectAndResetCounters does
     * nothing and getPerfInfo returns null.
     */
    private boolean registered;
    /**
     * Start of the current interval in nanoTime units. Every time ratio divides by the time
     * elapsed since this mark.
     */
    private long lastCollectTime;
    private int notificationSequenceNumber;
    private final Counter collisionsCounter = new Counter();
    private final Counter xCollisionsCounter = new Counter();
    private final Counter sCollisionsCounter = new Counter();
    private final Counter optimisticLockingTransactionsCounter = new Counter();
    private final Counter optimisticLockingRetriesCounter = new Counter();
    private final Counter optimisticLockingNodesCounter = new Counter();
    private final Counter totalWaitTimeCounter = new Counter();
    private final Counter transactionsCounter = new Counter();
    private final Counter insertsCounter = new Counter();
    private final Counter deletesCounter = new Counter();
    private final Counter updatesCounter = new Counter();
    private final Counter queryCounter = new Counter();
    private final Counter inPlaceUpdatesCounter = new Counter();
    private final Counter joinsCounter = new Counter();
    private final Counter totalQueryResultsCounter = new Counter();
    private final Counter totalNodeTouchesCounter = new Counter();
    private final Counter totalDescendXBifurcationsCounter = new Counter();
    private final Counter totalDescendXBifurcationLevelsCounter = new Counter();
    private final Counter totalDescendBifurcationLevelsCounter = new Counter();
    private final Counter totalClimbLevelsCounter = new Counter();
    private final Counter successfulClimbsCounter = new Counter();
    private final Counter unsuccessfulClimbsCounter = new Counter();
    private final Counter descendsCounter = new Counter();
    private final Counter totalDescendTimeCounter = new Counter();
    private final Counter totalClimbTimeCounter = new Counter();
    private final Counter climbAttemptsCounter = new Counter();
    private final Counter totalPropagationsCounter = new Counter();
    private final Counter totalPropagationsTimeCounter = new Counter();
    private final Counter asyncPropagationsCounter = new Counter();
    private final Counter asyncPropagationsTimeCounter = new Counter();
    /**
     * The two pending-job counters are raised and lowered as jobs come and go, and reset() leaves
     * them alone, so they hold a current level rather than an interval total.
     */
    private final Counter pendingJobs = new Counter();
    private final Counter pendingBackgroundJobs = new Counter();
    /**
     * Per-query statistics keyed by query id. Entries are added on first use and are not removed,
     * and reset zeroes each one in place.
     */
    private final ConcurrentMap<String, QueryInfo> queryContainerResults = MapUtil.<String, QueryInfo>newConcurrentHashMap();
    // Measures derived from counter
    private long collisions;
    private long totalWaitTime;
    private long xCollisions;
    private long sCollisions;

    private long optimisticLockingTransactions;
    private long optimisticLockingRetries;
    private long optimisticLockingNodes;

    private long transactions;
    private long inserts;
    private long deletes;
    private long updates;
    private long queries;
    private long inPlaceUpdates;
    private long joins;
    private long totalQueryResults;
    private long totalNodeTouches;
    private long descends;
    private long totalDescendTime;
    private long totalDescendXBifurcations;
    private long totalDescendXBifurcationLevels;
    private long totalDescendBifurcationLevels;
    private long totalClimbLevels;
    private long successfulClimbs;
    private long unsuccessfulClimbs;
    private long totalClimbTime;
    private long climbAttempts;
    private long totalPropagations;
    private long totalPropagationsTime;
    private long asyncPropagations;
    private long asyncPropagationsTime;
    /**
     * Snapshot of queryContainerResults taken by collect, which replaces it with a new map at each
     * interval.
     */
    private Map<String, Map<String, Integer>> queryProfile;
    private int queueLength;
    private double waitTimeRatio;
    private double avgQueryResults;
    private double avgDescendXBifurcationLevel;
    private double avgDescendBifurcationLevel;
    private double descendTimeRatio;
    private double avgClimbLevels;
    private double climbTimeRatio;
    private double propagateTimeRatio;
    private double asyncTimeRatio;
    private double inPlaceUpdatesRatio;
    /**
     * Volatile because the collecting thread writes it while JMX client threads read it through
     * getPerfInfo.
     */
    private volatile PerfInfo perfinfo;
    /**
     * The five sub-beans are created after this bean registers, and each is handed this instance.
     */
    private final PerfTransactions transactionsMXBean;
    private final PerfGeneral generalMXBean;
    private final PerfLocking collisionsMXBean;
    private final PerfDescends descendsMXBean;
    private final PerfClimbs climbsMXBean;

    public JMXPerformanceMonitor(String productName, String name, Class<? extends PerfMXBean> mbeanInterface) {
        // Passes this object as the MXBean implementation of mbeanInterface and delegates
        // notification sending to a NotificationBroadcasterSupport.
        super(mbeanInterface, true, new NotificationBroadcasterSupport());
        // For example, productName "db" and name "t1" give
        // "co.paralleluniverse:type=db,name=t1,monitor=performance". The same string is the
        // handback checked in handleNotification.
        this.name = "co.paralleluniverse:type=" + productName + ",name=" + name + ",monitor=performance";

        lastCollectTime = nanoTime();
        // registered is still false here, so this call is a no-op and perfinfo stays null until
        // the first refresh after registration.
        collectAndResetCounters();
        registerMBean();
        this.transactionsMXBean = new PerfTransactions(productName, name, this);
        this.generalMXBean = new PerfGeneral(productName, name, this);
        this.collisionsMXBean = new PerfLocking(productName, name, this);
        this.descendsMXBean = new PerfDescends(productName, name, this);
        this.climbsMXBean = new PerfClimbs(productName, name, this);
    }

    /**
     * Until this is called, getQueueLength returns 0 and no store-liveness check happens.
     */
    public void setStore(Object store, Scheduler<?> scheduler) {
        this.store = new WeakReference<>(store);
        this.scheduler = new WeakReference<>(scheduler);
    }

    /**
     * Registers under name and subscribes to the MonitoringServices perf timer with name as the
     * handback. A duplicate name aborts construction with a RuntimeException. A registration
     * exception is only printed and leaves registered false, so collection stays off.
     */
    private void registerMBean() {
        try {
            final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName mxbeanName = new ObjectName(name);
            mbs.registerMBean(this, mxbeanName);
            MonitoringServices.getInstance().addPerfNotificationListener(this, name);
            registered = true;
        } catch (InstanceAlreadyExistsException ex) {
            throw new RuntimeException(ex);
        } catch (MBeanRegistrationException ex) {
            ex.printStackTrace();
        } catch (NotCompliantMBeanException ex) {
            throw new AssertionError(ex);
        } catch (MalformedObjectNameException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * Called explicitly, and also internally once the store or scheduler has been collected. The
     * registered flag makes later calls skip this bean, but the sub-beans are asked to unregister
     * on every call.
     */
    public void unregisterMBean() {
        try {
            if (registered) {
                ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(name));
                MonitoringServices.getInstance().removePerfNotificationListener(this);
            }
            registered = false;
        } catch (InstanceNotFoundException | MBeanRegistrationException ex) {
            ex.printStackTrace();
        } catch (MalformedObjectNameException ex) {
            throw new AssertionError(ex);
        }
        this.transactionsMXBean.unregisterMBean();
        this.generalMXBean.unregisterMBean();
        this.collisionsMXBean.unregisterMBean();
        this.descendsMXBean.unregisterMBean();
        this.climbsMXBean.unregisterMBean();
    }

    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
        final String[] types = new String[]{
            AttributeChangeNotification.ATTRIBUTE_CHANGE
        };
        final String name = AttributeChangeNotification.class.getName();
        final String description = "An attribute of this MBean has changed";
        final MBeanNotificationInfo info = new MBeanNotificationInfo(types, name, description);
        return new MBeanNotificationInfo[]{info};
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
        if ("perfTimer".equals(notification.getType())) {
            assert Objects.equal(handback, name);
            refresh();
        }
    }

    @Override
    public void refresh() {
        try {
            // Collecting first means the getAttribute below reads the snapshot just built.
            collectAndResetCounters();
            // Goes through the MBean attribute path, so the value is getPerfInfo's result
            // converted by the MXBean mapping. It is null when the bean is unregistered or the
            // store is gone, and then no notification is sent.
            final Object newValue = getAttribute("PerfInfo");
            if (newValue != null) {
                // Each notification sent gets the next sequence number, and the old value is given
                // as null.
                final Notification n = new AttributeChangeNotification(this,
                        notificationSequenceNumber++, System.currentTimeMillis(), "PerfInfo changed",
                        "PerfInfo", newValue.getClass().getName(), null, newValue);

                sendNotification(n);
            }
        } catch (AttributeNotFoundException | MBeanException | ReflectionException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public PerfInfo getPerfInfo() {
        if (registered) {
            if (store != null && store.get() == null) {
                unregisterMBean();
                return null;
            }
            return perfinfo;
        } else
            return null;
    }

    /**
     * Narrows every long to int and every double to float. An int cast keeps only the low 32 bits,
     * and NaN averages stay NaN.
     */
    public PerfInfo makePerfInfo() {
        return new PerfInfo((int) collisions, (int) xCollisions, (int) sCollisions, (float) waitTimeRatio,
                (int) optimisticLockingTransactions,
                (int) optimisticLockingRetries,
                (int) optimisticLockingNodes,
                (int) transactions,
                (int) inserts, (int) deletes, (int) updates,
                (int) queries, (int) joins, (float) avgQueryResults,
                (int) descends, (float) avgDescendXBifurcationLevel,
                (float) avgDescendBifurcationLevel, (float) descendTimeRatio,
                (int) successfulClimbs, (int) unsuccessfulClimbs,
                (int) climbAttempts, (float) avgClimbLevels,
                (float) climbTimeRatio, queueLength, (int) totalNodeTouches,
                (int) totalPropagations, (float) propagateTimeRatio,
                (int) asyncPropagations, (float) asyncTimeRatio);
    }

    /**
     * If the store is gone, collect is skipped and the snapshot is rebuilt from the previously
     * collected fields, since they are not cleared. collect must run before reset, or it would
     * read zeroed counters.
     */
    private void collectAndResetCounters() {
        if (registered) {
            if (store != null && store.get() == null) {
                unregisterMBean();
            } else {
                collect(nanoTime() - lastCollectTime);
            }
            reset();
            this.perfinfo = makePerfInfo();
        }
    }

    /**
     * Time ratios are summed nanos over interval length. For example, 250,000,000 ns of lock wait
     * in a 1,000,000,000 ns interval gives a waitTimeRatio of 0.25. Waits reported by several
     * threads can add up to a ratio above 1.
     */
    protected void collect(long intervalNanos) {
        collisions = collisionsCounter.get();
        totalWaitTime = totalWaitTimeCounter.get();
        xCollisions = xCollisionsCounter.get();
        sCollisions = sCollisionsCounter.get();
        waitTimeRatio = (double) totalWaitTime / intervalNanos;
        optimisticLockingTransactions = optimisticLockingTransactionsCounter.get();
        optimisticLockingRetries = optimisticLockingRetriesCounter.get();
        optimisticLockingNodes = optimisticLockingNodesCounter.get();

        queries = queryCounter.get();
        totalQueryResults = totalQueryResultsCounter.get();
        // Falls back to 0 when there were no queries, whereas the descend and climb averages fall
        // back to NaN.
        avgQueryResults = queries > 0 ? ((double) totalQueryResults / queries) : 0;
        // Read before reset so the per-query numbers cover this interval.
        queryProfile = getQueryResults0();

        transactions = transactionsCounter.get();
        inserts = insertsCounter.get();
        deletes = deletesCounter.get();
        updates = updatesCounter.get();
        inPlaceUpdates = inPlaceUpdatesCounter.get();
        // There is no guard here, so an interval with no updates gives 0.0/0, which is NaN.
        inPlaceUpdatesRatio = ((double) inPlaceUpdates) / updates;
        joins = joinsCounter.get();
        totalNodeTouches = totalNodeTouchesCounter.get();

        descends = descendsCounter.get();
        totalDescendBifurcationLevels = totalDescendBifurcationLevelsCounter.get();

        totalDescendXBifurcationLevels = totalDescendXBifurcationLevelsCounter.get();
        totalDescendXBifurcations = totalDescendXBifurcationsCounter.get();
        totalDescendTime = totalDescendTimeCounter.get();
        // The guard tests descends but the divisor is X bifurcations. With descends but no X
        // bifurcations this is 0.0/0, which is NaN. For example, 12 levels over 4 X bifurcations
        // gives 3.0.
        avgDescendXBifurcationLevel = descends > 0 ? ((double) totalDescendXBifurcationLevels / (double) totalDescendXBifurcations) : Double.NaN;
        // The numerator includes the levels of every bifurcation, whatever its lock mode, because
        // addDescendXBifurcationLevel always adds to it.
        avgDescendBifurcationLevel = descends > 0 ? ((double) totalDescendBifurcationLevels / descends) : Double.NaN;
        descendTimeRatio = (double) totalDescendTime / intervalNanos;

        successfulClimbs = successfulClimbsCounter.get();
        unsuccessfulClimbs = unsuccessfulClimbsCounter.get();
        totalClimbLevels = totalClimbLevelsCounter.get();
        climbAttempts = climbAttemptsCounter.get();
        // Both climb outcomes are averaged together. For example, 10 levels over 3 successful and
        // 2 unsuccessful climbs gives 2.0. climbAttempts is not part of the divisor.
        final long totalClimbs = (successfulClimbs + unsuccessfulClimbs);
        avgClimbLevels = totalClimbs > 0 ? ((double) totalClimbLevels / totalClimbs) : Double.NaN;
        totalClimbTime = totalClimbTimeCounter.get();
        climbTimeRatio = (double) totalClimbTime / intervalNanos;

        // A live reading, not an interval total. It may unregister the bean if the scheduler has
        // been collected.
        queueLength = getQueueLength();
        totalPropagations = totalPropagationsCounter.get();
        totalPropagationsTime = totalPropagationsTimeCounter.get();
        propagateTimeRatio = (double) totalPropagationsTime / intervalNanos;
        asyncPropagations = asyncPropagationsCounter.get();
        asyncPropagationsTime = asyncPropagationsTimeCounter.get();
        asyncTimeRatio = (double) asyncPropagationsTime / intervalNanos;
    }

    /**
     * Zeroes every interval counter and each QueryInfo but not the pending-job gauges, then starts
     * the next interval.
     */
    protected void reset() {
        xCollisionsCounter.reset();
        sCollisionsCounter.reset();
        collisionsCounter.reset();
        optimisticLockingTransactionsCounter.reset();
        optimisticLockingRetriesCounter.reset();
        optimisticLockingNodesCounter.reset();
        totalWaitTimeCounter.reset();
        transactionsCounter.reset();
        insertsCounter.reset();
        deletesCounter.reset();
        updatesCounter.reset();
        queryCounter.reset();
        inPlaceUpdatesCounter.reset();
        joinsCounter.reset();
        totalQueryResultsCounter.reset();
        totalNodeTouchesCounter.reset();
        totalDescendXBifurcationsCounter.reset();
        totalDescendXBifurcationLevelsCounter.reset();
        totalDescendBifurcationLevelsCounter.reset();
        totalClimbLevelsCounter.reset();
        successfulClimbsCounter.reset();
        unsuccessfulClimbsCounter.reset();
        descendsCounter.reset();
        totalDescendTimeCounter.reset();
        totalClimbTimeCounter.reset();
        climbAttemptsCounter.reset();
        totalPropagationsCounter.reset();
        totalPropagationsTimeCounter.reset();
        asyncPropagationsCounter.reset();
        asyncPropagationsTimeCounter.reset();
        for (QueryInfo qcr : queryContainerResults.values())
            qcr.reset();

        lastCollectTime = nanoTime();
    }

    @Override
    public final long nanoTime() {
        return System.nanoTime();
    }

    @Override
    public void addCollision(LockMode lockMode, long nanos) {
        collisionsCounter.inc();
        (lockMode == LockMode.X ? xCollisionsCounter : sCollisionsCounter).inc();
        totalWaitTimeCounter.add(nanos);
    }

    @Override
    public void addOptimisticLockingTransaction() {
        optimisticLockingTransactionsCounter.inc();
    }

    @Override
    public void addOptimisticLockingNode() {
        optimisticLockingNodesCounter.inc();
    }

    @Override
    public void addOptimisticLockingRetry() {
        optimisticLockingRetriesCounter.inc();
    }

    @Override
    public void addTransaction() {
        transactionsCounter.inc();
    }

    @Override
    public void addInsert() {
        insertsCounter.inc();
    }

    @Override
    public void addUpdate(boolean inPlace) {
        // An in-place update is counted in both counters, so inPlaceUpdates never exceeds updates.
        updatesCounter.inc();
        if (inPlace)
            inPlaceUpdatesCounter.inc();
    }

    @Override
    public void addDelete() {
        deletesCounter.inc();
    }

    @Override
    public void addQuery() {
        queryCounter.inc();
    }

    @Override
    public void addJoin() {
        joinsCounter.inc();
    }

    @Override
    public void addNodeTouch() {
        totalNodeTouchesCounter.inc();
    }

    @Override
    public void addDescend(Scheduler.Operation op, long nanos) {
        descendsCounter.inc();
        totalDescendTimeCounter.add(nanos);
        if (PROFILE_QUERIES) {
            if (op instanceof Visit) {
                profileVisit((Visit) op, nanos);
            } else if (op instanceof Scheduler.CompositeOperation) {
                for (Scheduler.Operation o : (List<Scheduler.Operation>) ((Scheduler.CompositeOperation) op).getOps()) {
                    if (o instanceof Visit)
                        profileVisit((Visit) o, nanos);
                }
            }
        }
    }

    /**
     * The visit's description serves as the query id, and a visit with a null description is not
     * profiled.
     */
    private void profileVisit(Visit visit, long nanos) {
        String queryId = visit.getDesc();
        if (queryId != null) {
            QueryInfo qi = getQueryInfo(queryId);
            qi.count.inc();
            qi.time.add(nanos);
        }
    }

    @Override
    public void addClimbAttempt() {
        climbAttemptsCounter.inc();
    }

    @Override
    public void addClimbLevels(int levels) {
        totalClimbLevelsCounter.add(levels);
    }

    @Override
    public void addSuccessfulClimb(long nanos) {
        successfulClimbsCounter.inc();
        totalClimbTimeCounter.add(nanos);
    }

    @Override
    public void addUnsuccessfulClimb(int levels, long nanos) {
        this.unsuccessfulClimbsCounter.inc();
        this.totalClimbLevelsCounter.add(levels);
        this.totalClimbTimeCounter.add(nanos);
    }

    @Override
    public void addPropagate(long nanos) {
        totalPropagationsTimeCounter.add(nanos);
        totalPropagationsCounter.inc();
    }

    @Override
    public void addAsyncPropagate(long nanos) {
        asyncPropagationsTimeCounter.add(nanos);
        asyncPropagationsCounter.inc();
    }

    @Override
    public void addQueryResults(int num) {
        totalQueryResultsCounter.add(num);
    }

    @Override
    public void addQueryContainerResult(String queryId, QueryResult result) {
        if (!PROFILE_QUERIES)
            return;

        if (queryId != null)
            getQueryInfo(queryId).getCounter(result).inc();
    }

    @Override
    public void addDescendXBifurcationLevel(int level, LockMode lockMode) {
        if (lockMode == LockMode.X) {
            totalDescendXBifurcationLevelsCounter.add(level);
            totalDescendXBifurcationsCounter.inc();
        }
        totalDescendBifurcationLevelsCounter.add(level);
    }

    @Override
    public void addPendingJob(boolean background) {
        (background ? pendingBackgroundJobs : pendingJobs).inc();
    }

    @Override
    public void removePendingJob(boolean background) {
        (background ? pendingBackgroundJobs : pendingJobs).dec();
    }

    /**
     * putIfAbsent makes concurrent first calls for the same id share one QueryInfo. A fresh
     * QueryInfo is allocated on every call even when the id is already present.
     */
    private QueryInfo getQueryInfo(String queryId) {
        if (queryId == null)
            return null;
        QueryInfo newValue = new QueryInfo(queryId);
        QueryInfo oldValue = queryContainerResults.putIfAbsent(queryId, newValue);
        return oldValue != null ? oldValue : newValue;
    }

    /**
     * Builds one inner map per query id with an entry per QueryResult name plus "num" and "time".
     * Time is converted from nanos to microseconds, so 2,500,000 ns becomes 2500.
     */
    private Map<String, Map<String, Integer>> getQueryResults0() {
        Map<String, Map<String, Integer>> map = new HashMap<>(queryContainerResults.size() + 2);
        for (Map.Entry<String, QueryInfo> entry : queryContainerResults.entrySet()) {
            QueryInfo qi = entry.getValue();
            Map<String, Integer> im = new HashMap<>(7);
            for (QueryResult qr : QueryResult.values())
                im.put(qr.name(), (int) qi.getCounter(qr).get());
            im.put("num", (int) qi.count.get());
            im.put("time", (int) (qi.time.get() / 1000));
            map.put(entry.getKey(), im);
        }
        return map;
    }

    /**
     * count and time are fed by profileVisit, and none, some and all by addQueryContainerResult.
     * The map key holds the query id.
     */
    private static class QueryInfo {
        final Counter count = new Counter();
        final Counter time = new Counter();
        final Counter none = new Counter();
        final Counter some = new Counter();
        final Counter all = new Counter();

        public QueryInfo(String queryId) {
        }

        /**
         * Any value other than the three handled here throws an AssertionError.
         */
        Counter getCounter(QueryResult result) {
            if (result == QueryResult.NONE)
                return none;
            if (result == QueryResult.SOME)
                return some;
            if (result == QueryResult.ALL)
                return all;
            throw new AssertionError();
        }

        void reset() {
            count.reset();
            time.reset();
            none.reset();
            some.reset();
            all.reset();
        }
    }

    @Override
    public int getQueueLength() {
        if (scheduler == null)
            return 0;

        Scheduler<?> sched = scheduler.get();
        if (sched == null) {
            unregisterMBean();
            return 0;
        }
        return sched.getQueueLength();
    }

    @Override
    public int getPendingJobs() {
        return (int) pendingJobs.get();
    }

    @Override
    public int getPendingBackgroundJobs() {
        return (int) pendingBackgroundJobs.get();
    }

    /**
     * This getter and those below return the values saved by the last collect, cast down, so they
     * change only when counters are collected.
     */
    @Override
    public int getAsyncPropagations() {
        return (int) asyncPropagations;
    }

    @Override
    public float getAsyncTimeRatio() {
        return (float) asyncTimeRatio;
    }

    @Override
    public float getAvgClimbLevels() {
        return (float) avgClimbLevels;
    }

    @Override
    public float getAvgDescendBifurcationLevel() {
        return (float) avgDescendBifurcationLevel;
    }

    @Override
    public float getAvgDescendXBifurcationLevel() {
        return (float) avgDescendXBifurcationLevel;
    }

    @Override
    public float getAvgQueryResults() {
        return (float) avgQueryResults;
    }

    @Override
    public Map<String, Map<String, Integer>> getQueryProfile() {
        return queryProfile;
    }

    @Override
    public int getClimbAttempts() {
        return (int) climbAttempts;
    }

    @Override
    public float getClimbTimeRatio() {
        return (float) climbTimeRatio;
    }

    @Override
    public int getCollisions() {
        return (int) collisions;
    }

    @Override
    public int getDeletes() {
        return (int) deletes;
    }

    @Override
    public float getDescendTimeRatio() {
        return (float) descendTimeRatio;
    }

    @Override
    public int getDescends() {
        return (int) descends;
    }

    @Override
    public int getInserts() {
        return (int) inserts;
    }

    @Override
    public int getJoins() {
        return (int) joins;
    }

    @Override
    public float getPropagateTimeRatio() {
        return (float) propagateTimeRatio;
    }

    @Override
    public int getQueries() {
        return (int) queries;
    }

    @Override
    public int getsCollisions() {
        return (int) sCollisions;
    }

    @Override
    public int getSuccessfulClimbs() {
        return (int) successfulClimbs;
    }

    @Override
    public int getTotalNodeTouches() {
        return (int) totalNodeTouches;
    }

    @Override
    public int getTotalPropagations() {
        return (int) totalPropagations;
    }

    @Override
    public int getTransactions() {
        return (int) transactions;
    }

    @Override
    public int getUnsuccessfulClimbs() {
        return (int) unsuccessfulClimbs;
    }

    @Override
    public int getUpdates() {
        return (int) updates;
    }

    @Override
    public float getInPlaceUpdatesRatio() {
        return (float) inPlaceUpdatesRatio;
    }

    @Override
    public float getWaitTimeRatio() {
        return (float) waitTimeRatio;
    }

    @Override
    public int getxCollisions() {
        return (int) xCollisions;
    }

    @Override
    public int getOptimisticLockingNodes() {
        return (int) optimisticLockingNodes;
    }

    @Override
    public int getOptimisticLockingRetries() {
        return (int) optimisticLockingRetries;
    }

    @Override
    public int getOptimisticLockingTransactions() {
        return (int) optimisticLockingTransactions;
    }
}
