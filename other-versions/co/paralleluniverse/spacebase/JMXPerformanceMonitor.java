/*
 * Gathers performance statistics for a SpaceBase store and publishes them over JMX. The store
 * calls the collection hooks, which bump interval Counters. A "perfTimer" notification from
 * MonitoringServices triggers refresh, which copies the counters into snapshot fields and derives
 * averages and ratios for the interval since the last reset. It then clears the counters, builds a
 * PerfInfo and broadcasts an AttributeChangeNotification. The store and its scheduler are held
 * only weakly. Once either is found cleared, this MBean and its five companion MBeans unregister
 * themselves.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.spacebase.monitoring.Counter;
import co.paralleluniverse.spacebase.monitoring.MonitoringServices;
import co.paralleluniverse.spacebase.monitoring.PerfClimbs;
import co.paralleluniverse.spacebase.monitoring.PerfDescends;
import co.paralleluniverse.spacebase.monitoring.PerfGeneral;
import co.paralleluniverse.spacebase.monitoring.PerfInfo;
import co.paralleluniverse.spacebase.monitoring.PerfLocking;
import co.paralleluniverse.spacebase.monitoring.PerfMXBean;
import co.paralleluniverse.spacebase.monitoring.PerfTransactions;
import co.paralleluniverse.spacebase.util.Objects;

import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;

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

/**
 * Registered as an MXBean emitter under the PerfMXBean interface, and also registered as a
 * listener for the timer notifications that drive refresh.
 */
class JMXPerformanceMonitor extends StandardEmitterMBean implements PerformanceMonitor, PerfMXBean, NotificationListener, NotificationEmitter {
    /**
     * Weak references keep the monitor from holding the store or scheduler alive. Each read that
     * finds one cleared calls unregisterMBean. Both stay null until setStore, and the null case
     * skips those checks.
     */
    private WeakReference<SpaceBase<?>> store;
    private WeakReference<Scheduler<?>> scheduler;
    private final String name;
    /**
     * Set only after both registration steps succeed. While false, collectAndResetCounters does
     * nothing and getPerfInfo returns null.
     */
    private boolean registered;
    /**
     * System.nanoTime at the start of the current interval, set by the constructor and by each
     * reset. collect divides time totals by the elapsed nanos since this value.
     */
    private long lastCollectTime;
    /**
     * Post-incremented per sent notification, so the first notification carries sequence number 0.
     */
    private int notificationSequenceNumber;
    /**
     * Interval accumulators written by the hooks and cleared by reset(), except pendingJobs and
     * pendingBackgroundJobs. Those two are raised and lowered with inc/dec and never reset.
     */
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
    private final Counter inPlaceUpdatesCounter = new Counter();
    private final Counter joinsCounter = new Counter();
    private final Counter queriesWithVolumeCounter = new Counter();
    private final Counter queriesWithoutVolumeCounter = new Counter();
    private final Counter totalQueryResultsCounter = new Counter();
    private final Counter totalQueryVolumeCounter = new Counter();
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
    private final Counter pendingJobs = new Counter();
    private final Counter pendingBackgroundJobs = new Counter();
    /**
     * Snapshot of the last completed interval, written only by collect(). The getters and
     * makePerfInfo read these, not the live counters.
     */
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
    private long inPlaceUpdates;
    private long queriesWithVolume;
    private long queriesWithoutVolume;
    private long joins;
    private long totalQueryResults;
    private long totalQueryVolume;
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
    private int queueLength;
    private long queries;
    /**
     * Time ratios divide summed nanoseconds by interval nanoseconds, so concurrent work can push
     * them above 1. For example, 5,000,000 ns of wait in a 1,000,000,000 ns interval gives 0.005.
     */
    private double waitTimeRatio;
    private double avgQueryVolume;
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
     * Replaced by collectAndResetCounters and read by getPerfInfo, possibly from a JMX thread,
     * hence volatile. It stays null until a refresh happens while registered.
     */
    private volatile PerfInfo perfinfo;
    /**
     * Companion MBeans built with the same short name and a back-reference to this monitor.
     * unregisterMBean unregisters them together with this one.
     */
    private final PerfTransactions transactionsMXBean;
    private final PerfGeneral generalMXBean;
    private final PerfLocking collisionsMXBean;
    private final PerfDescends descendsMXBean;
    private final PerfClimbs climbsMXBean;

    /**
     * The short name is embedded in an ObjectName. For example, "foo" becomes
     * "co.paralleluniverse:type=SpaceBase,name=foo,monitor=performance".
     */
    public JMXPerformanceMonitor(String name) {
        // The true flag makes the StandardEmitterMBean expose PerfMXBean with MXBean type mapping.
        // sendNotification goes through the supplied broadcaster.
        super(PerfMXBean.class, true, new NotificationBroadcasterSupport());
        this.name = "co.paralleluniverse:type=SpaceBase,name=" + name + ",monitor=performance";
        this.lastCollectTime = nanoTime();
        collectAndResetCounters();
        // Registration precedes creation of the companion MBeans. If registration throws
        // InstanceAlreadyExistsException, the constructor fails before any of them exist.
        registerMBean();

        transactionsMXBean = new PerfTransactions(name, this);
        generalMXBean = new PerfGeneral(name, this);
        collisionsMXBean = new PerfLocking(name, this);
        descendsMXBean = new PerfDescends(name, this);
        climbsMXBean = new PerfClimbs(name, this);
    }

    /**
     * Must be called after construction for the weak-reference checks and queue length to take
     * effect. The store must be an RTree, otherwise the cast throws ClassCastException.
     */
    public void setStore(SpaceBase<?> store) {
        this.store = new WeakReference<SpaceBase<?>>(store);
        this.scheduler = new WeakReference<Scheduler<?>>(((RTree<?>) store).getScheduler());
    }

    /**
     * Registers this bean with the platform MBean server, then subscribes it to perf timer
     * notifications. The handback is the full name, which handleNotification asserts. A duplicate
     * name surfaces as a RuntimeException. A registration failure is only printed and leaves
     * registered false, so the monitor stays inactive. Compliance and name-syntax errors are
     * AssertionErrors.
     */
    private void registerMBean() {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName mxbeanName = new ObjectName(this.name);
            mbs.registerMBean(this, mxbeanName);
            MonitoringServices.getInstance().addPerfNotificationListener(this, this.name);
            this.registered = true;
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
     * Called explicitly or whenever a cleared weak reference is noticed. The main bean is
     * unregistered only while the flag is set, so repeated calls skip that part.
     */
    public void unregisterMBean() {
        try {
            if (registered) {
                ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(this.name));
                MonitoringServices.getInstance().removePerfNotificationListener(this);
            }
            // Reached only when no exception was thrown. If unregistration fails, registered stays
            // true.
            registered = false;
        } catch (InstanceNotFoundException ex) {
            ex.printStackTrace();
        } catch (MBeanRegistrationException ex) {
            ex.printStackTrace();
        } catch (MalformedObjectNameException ex) {
            throw new AssertionError(ex);
        }

        // Runs after the try block whatever its outcome, so the companion MBeans are asked to
        // unregister on every call.
        transactionsMXBean.unregisterMBean();
        generalMXBean.unregisterMBean();
        collisionsMXBean.unregisterMBean();
        descendsMXBean.unregisterMBean();
        climbsMXBean.unregisterMBean();
    }

    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
        final String[] types = new String[] {AttributeChangeNotification.ATTRIBUTE_CHANGE};
        final String notifName = AttributeChangeNotification.class.getName();
        final String description = "An attribute of this MBean has changed";
        final MBeanNotificationInfo info = new MBeanNotificationInfo(types, notifName, description);
        return new MBeanNotificationInfo[] {info};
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
            collectAndResetCounters();

            Object newValue = getAttribute("PerfInfo");
            if (newValue != null) {
                // Old value is null. The new value's class name is whatever the MXBean layer
                // returned for the PerfInfo attribute.
                Notification n = new AttributeChangeNotification(this, notificationSequenceNumber++, System
                    .currentTimeMillis(), "PerfInfo changed", "PerfInfo", newValue.getClass()
                    .getName(), null, newValue);
                sendNotification(n);
            }
        } catch (AttributeNotFoundException ex) {
            ex.printStackTrace();
        } catch (MBeanException ex) {
            ex.printStackTrace();
        } catch (ReflectionException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public PerfInfo getPerfInfo() {
        if (!registered)
            return null;
        if (store != null && store.get() == null) {
            unregisterMBean();
            return null;
        }
        return perfinfo;
    }

    /**
     * Narrows every long to int and every double to float. A count above 2147483647 wraps to a
     * negative int, and NaN averages stay NaN.
     */
    public PerfInfo makePerfInfo() {
        return new PerfInfo((int) collisions, (int) xCollisions, (int) sCollisions, (float) waitTimeRatio,
            (int) optimisticLockingTransactions, (int) optimisticLockingRetries,
            (int) optimisticLockingNodes, (int) transactions, (int) inserts, (int) deletes, (int) updates,
            (int) queries, (int) joins, (int) queriesWithVolume, (int) queriesWithoutVolume,
            (float) avgQueryVolume, (float) avgQueryResults, (int) descends,
            (float) avgDescendXBifurcationLevel, (float) avgDescendBifurcationLevel, (float) descendTimeRatio,
            (int) successfulClimbs, (int) unsuccessfulClimbs, (int) climbAttempts, (float) avgClimbLevels,
            (float) climbTimeRatio, queueLength, (int) totalNodeTouches, (int) totalPropagations,
            (float) propagateTimeRatio, (int) asyncPropagations, (float) asyncTimeRatio);
    }

    /**
     * Collect must precede reset, because reset clears the counters that collect reads. If the
     * store was collected, the beans are unregistered and collect is skipped. Reset and
     * makePerfInfo then still run, rebuilding PerfInfo from the previous snapshot.
     */
    void collectAndResetCounters() {
        if (registered) {
            if (store != null && store.get() == null)
                unregisterMBean();
            else
                collect();

            reset();
            perfinfo = makePerfInfo();
        }
    }

    private void collect() {
        // Measured against the timestamp set by the last reset, so every ratio below shares this
        // interval length.
        final long intervalNanos = nanoTime() - lastCollectTime;

        // locking
        collisions = collisionsCounter.get();
        totalWaitTime = totalWaitTimeCounter.get();
        xCollisions = xCollisionsCounter.get();
        sCollisions = sCollisionsCounter.get();
        waitTimeRatio = (double) totalWaitTime / intervalNanos;
        optimisticLockingTransactions = optimisticLockingTransactionsCounter.get();
        optimisticLockingRetries = optimisticLockingRetriesCounter.get();
        optimisticLockingNodes = optimisticLockingNodesCounter.get();

        // operations
        queriesWithVolume = queriesWithVolumeCounter.get();
        queriesWithoutVolume = queriesWithoutVolumeCounter.get();
        // Total queries is the sum of both kinds, used as the divisor for average results.
        queries = queriesWithVolume + queriesWithoutVolume;
        totalQueryVolume = totalQueryVolumeCounter.get();
        totalQueryResults = totalQueryResultsCounter.get();
        // Volumes were stored scaled by 1,000,000 in addQueryWithVolume, so this average is in
        // those units. For example, volumes 0.5 and 1.5 sum to 2,000,000, giving 1,000,000.0. With
        // no volume queries it is 0.0.
        avgQueryVolume = queriesWithVolume > 0L ? ((double) totalQueryVolume / queriesWithVolume) : 0.0;
        // Averages results over all queries, with or without volume. For example, 30 results over
        // 4 + 2 queries gives 5.0.
        avgQueryResults = queries > 0L ? ((double) totalQueryResults / queries) : 0.0;
        transactions = transactionsCounter.get();
        inserts = insertsCounter.get();
        deletes = deletesCounter.get();
        updates = updatesCounter.get();
        inPlaceUpdates = inPlaceUpdatesCounter.get();
        // No guard here. For example, 3 in-place of 4 updates gives 0.75, while 0 updates gives
        // 0.0/0, which is NaN.
        inPlaceUpdatesRatio = (double) inPlaceUpdates / updates;

        joins = joinsCounter.get();

        // aux
        totalNodeTouches = totalNodeTouchesCounter.get();

        descends = descendsCounter.get();
        totalDescendBifurcationLevels = totalDescendBifurcationLevelsCounter.get();
        totalDescendXBifurcationLevels = totalDescendXBifurcationLevelsCounter.get();
        totalDescendXBifurcations = totalDescendXBifurcationsCounter.get();
        totalDescendTime = totalDescendTimeCounter.get();
        // The guard tests descends, but the divisor is the count of X-mode bifurcations. If
        // descends occurred without any X bifurcation, the result is 0.0/0, which is NaN.
        avgDescendXBifurcationLevel = descends > 0L ? ((double) totalDescendXBifurcationLevels / totalDescendXBifurcations) : Double.NaN;
        // Bifurcation levels from all lock modes are divided by the number of addDescend calls,
        // not by the number of bifurcation records.
        avgDescendBifurcationLevel = descends > 0L ? ((double) totalDescendBifurcationLevels / descends) : Double.NaN;
        descendTimeRatio = (double) totalDescendTime / intervalNanos;

        successfulClimbs = successfulClimbsCounter.get();
        unsuccessfulClimbs = unsuccessfulClimbsCounter.get();
        totalClimbLevels = totalClimbLevelsCounter.get();
        climbAttempts = climbAttemptsCounter.get();
        // Climb attempts are not part of this divisor. For example, 3 successful plus 1
        // unsuccessful climbs with 10 total levels gives 2.5, and zero climbs gives NaN.
        final long totalClimbs = successfulClimbs + unsuccessfulClimbs;
        avgClimbLevels = totalClimbs > 0L ? ((double) totalClimbLevels / totalClimbs) : Double.NaN;
        totalClimbTime = totalClimbTimeCounter.get();
        climbTimeRatio = (double) totalClimbTime / intervalNanos;
        // Reads the scheduler's current queue length rather than an interval total. This can
        // unregister the beans if the scheduler has been collected.
        queueLength = getQueueLength();

        totalPropagations = totalPropagationsCounter.get();
        totalPropagationsTime = totalPropagationsTimeCounter.get();
        propagateTimeRatio = (double) totalPropagationsTime / intervalNanos;
        asyncPropagations = asyncPropagationsCounter.get();
        asyncPropagationsTime = asyncPropagationsTimeCounter.get();
        asyncTimeRatio = (double) asyncPropagationsTime / intervalNanos;
    }

    /**
     * Clears every interval counter but leaves the two pending-job gauges untouched. Restamping
     * lastCollectTime last starts the next interval.
     */
    private void reset() {
        // locking
        xCollisionsCounter.reset();
        sCollisionsCounter.reset();
        collisionsCounter.reset();
        optimisticLockingTransactionsCounter.reset();
        optimisticLockingRetriesCounter.reset();
        optimisticLockingNodesCounter.reset();
        totalWaitTimeCounter.reset();

        // dataops
        queriesWithVolumeCounter.reset();
        queriesWithoutVolumeCounter.reset();
        transactionsCounter.reset();
        insertsCounter.reset();
        deletesCounter.reset();
        updatesCounter.reset();
        inPlaceUpdatesCounter.reset();
        joinsCounter.reset();

        // aux
        totalQueryResultsCounter.reset();
        totalQueryVolumeCounter.reset();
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

        lastCollectTime = nanoTime();
    }

    @Override
    public final long nanoTime() {
        return System.nanoTime();
    }

    ///////// Collection hooks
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
        updatesCounter.inc();
        if (inPlace)
            inPlaceUpdatesCounter.inc();
    }

    @Override
    public void addDelete() {
        deletesCounter.inc();
    }

    @Override
    public void addQueryWithVolume(double volume) {
        queriesWithVolumeCounter.inc();
        totalQueryVolumeCounter.add((long) (volume * 1000000));
    }

    @Override
    public void addQueryWithoutVolume() {
        queriesWithoutVolumeCounter.inc();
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
    public void addDescend(long nanos) {
        descendsCounter.inc();
        totalDescendTimeCounter.add(nanos);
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
        unsuccessfulClimbsCounter.inc();
        totalClimbLevelsCounter.add(levels);
        totalClimbTimeCounter.add(nanos);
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

    @Override
    public int getQueueLength() {
        if (scheduler == null)
            return 0;
        final Scheduler<?> sched = scheduler.get();
        if (sched == null) {
            unregisterMBean();
            return 0;
        }

        return sched.getQueueLength();
    }

    /////////// PerfMXBean
    @Override
    public int getPendingJobs() {
        // Live gauge value rather than an interval snapshot, narrowed to int.
        return (int) pendingJobs.get();
    }

    @Override
    public int getPendingBackgroundJobs() {
        return (int) pendingBackgroundJobs.get();
    }

    @Override
    public int getAsyncPropagations() {
        // Values from here on come from the last collect(), so they stay fixed between refreshes.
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
    public float getAvgQueryVolume() {
        return (float) avgQueryVolume;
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
    public int getQueriesWithVolume() {
        return (int) queriesWithVolume;
    }

    @Override
    public int getQueriesWithoutVolume() {
        return (int) queriesWithoutVolume;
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
