package co.paralleluniverse.db.tree.monitoring;

import java.util.Map;

/**
 * Statistics of a fork/join scheduler's pool and of its contended locks.
 */
public interface ForkJoinSchedulerMXBean {
    int getParallelism();

    int getPoolSize();

    int getActiveThreadCount();

    int getRunningThreadCount();

    int getQueuedSubmissionCount();

    long getQueuedTaskCount();

    long getStealCount();

    /**
     * Average number of runs (first run and resumptions) of the finished tasks.
     */
    float getAvgRunsPerTask();

    /**
     * The contended locks with the length of their wait queues.
     */
    Map<String, Integer> getHighContentionLocks();
}
