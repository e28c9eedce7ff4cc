// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.concurrent.forkjoin;

import java.util.concurrent.ForkJoinTask;

/**
 * A fork/join task that knows which task runs on the current thread. Tasks never park here: a
 * lock wait blocks the worker (through ForkJoinPool.managedBlock), so a task runs its compute()
 * once, from start to end. Hence every execution point counts as reached and the current one is
 * -1; a yield (a Thread.yield here) counts as a park, so the scheduler's spins that allow so many
 * parks end. A lock reports a blocking wait of the task with enqueue(lock, mode),
 * which calls onParked, and ends it with clearEnqueued().
 */
public abstract class BlockableForkJoinTask<V> extends ForkJoinTask<V> {
    private static final ThreadLocal<BlockableForkJoinTask<?>> current = new ThreadLocal<>();
    private int run;
    private int parks;
    private long parkTimestamp; // of the first park
    private Object enqueuedOn;
    private int lockMode;

    /**
     * The task running on this thread, or null.
     */
    public static BlockableForkJoinTask<?> getCurrent() {
        return current.get();
    }

    protected abstract void compute();

    /**
     * Runs compute() and tells whether the task is then complete.
     */
    boolean runTask() {
        compute();
        return true;
    }

    @Override
    protected boolean exec() {
        final BlockableForkJoinTask<?> previous = current.get();
        current.set(this);
        run++;
        try {
            final boolean res = runTask();
            onCompletion(res);
            return res;
        } catch (Throwable t) {
            onException(t);
            throw t;
        } finally {
            current.set(previous);
        }
    }

    /**
     * Called when a run of the task returns; res tells whether the task is complete.
     */
    protected void onCompletion(boolean res) {
    }

    /**
     * Called when a run of the task throws t.
     */
    protected void onException(Throwable t) {
    }

    /**
     * How many times the task has run.
     */
    public int getRun() {
        return run;
    }

    public boolean reachedExecutionPoint(int label) {
        return true;
    }

    public void resetExecutionPoint(int label) {
    }

    public int getExecutionPoint() {
        return -1;
    }

    public void yield() {
        if (parks++ == 0)
            parkTimestamp = System.nanoTime();
        Thread.yield();
    }

    public int getParkCount() {
        return parks;
    }

    public long getParkTimestamp() {
        return parkTimestamp;
    }

    /**
     * Called by a lock as this task starts waiting on it; lockMode is 1 for an exclusive lock.
     */
    public void enqueue(Object lock, int lockMode) {
        this.enqueuedOn = lock;
        this.lockMode = lockMode;
        onParked(false);
    }

    /**
     * The lock the task waits on, or null.
     */
    public Object getEnqueuedOn() {
        return enqueuedOn;
    }

    public int getLockMode() {
        return lockMode;
    }

    protected void onParked(boolean yield) {
    }

    public void clearEnqueued() {
        enqueuedOn = null;
    }

    /**
     * Resumes the task parked on blocker; no task is ever parked here.
     */
    public void unpark(Object blocker) {
    }

    @Override
    public V getRawResult() {
        return null;
    }

    @Override
    protected void setRawResult(V value) {
    }
}
