/*
 * Reports a fork/join pool's live statistics through JMX and keeps its own count of finished tasks
 * and their runs. The pool getters forward to ForkJoinPool on each call. doneTask feeds the two
 * adders that getAvgRunsPerTask divides. getHighContentionLocks copies the supplied contention map
 * with its keys turned to strings.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.common.monitoring.SimpleMBean;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.LongAdder;

/**
 * Exposes a fork/join scheduler's pool and contended locks through JMX. The contention map is the
 * scheduler's own and may be null.
 */
public class JMXForkJoinSchedulerMonitor extends SimpleMBean implements ForkJoinSchedulerMXBean {
    private final ForkJoinPool fjPool;
    private final Map<?, Integer> highContentionObjects;
    /**
     * LongAdder lets many worker threads report finished tasks at once with little contention.
     */
    private final LongAdder tasks = new LongAdder();
    private final LongAdder runs = new LongAdder();

    public JMXForkJoinSchedulerMonitor(String name, ForkJoinPool fjPool, Map<?, Integer> highContentionObjects) {
        super("PUDB", name, "scheduler", "forkjoin");
        this.fjPool = fjPool;
        this.highContentionObjects = highContentionObjects;
        registerMBean();
    }

    public void unregister() {
        unregisterMBean();
    }

    /**
     * The two adders are updated separately, so a concurrent reader may briefly see one without
     * the other.
     */
    public void doneTask(int runs) {
        this.tasks.increment();
        this.runs.add(runs);
    }

    @Override
    public int getParallelism() {
        return fjPool.getParallelism();
    }

    @Override
    public int getPoolSize() {
        return fjPool.getPoolSize();
    }

    @Override
    public int getActiveThreadCount() {
        return fjPool.getActiveThreadCount();
    }

    @Override
    public int getRunningThreadCount() {
        return fjPool.getRunningThreadCount();
    }

    @Override
    public int getQueuedSubmissionCount() {
        return fjPool.getQueuedSubmissionCount();
    }

    @Override
    public long getQueuedTaskCount() {
        return fjPool.getQueuedTaskCount();
    }

    @Override
    public long getStealCount() {
        return fjPool.getStealCount();
    }

    @Override
    public float getAvgRunsPerTask() {
        final long n = tasks.sum();
        // Casting before dividing avoids integer division: 10 runs over 4 tasks gives 2.5, not 2.
        // With no tasks it returns 0 instead of dividing by zero.
        return n > 0 ? (float) runs.sum() / n : 0;
    }

    @Override
    public Map<String, Integer> getHighContentionLocks() {
        // A fresh map per call keeps callers from changing the scheduler's map. Keys with equal
        // string forms collapse into one entry, the last one read winning.
        final Map<String, Integer> locks = new HashMap<String, Integer>();
        if (highContentionObjects != null) {
            for (Map.Entry<?, Integer> e : highContentionObjects.entrySet())
                locks.put(String.valueOf(e.getKey()), e.getValue());
        }
        return locks;
    }
}
