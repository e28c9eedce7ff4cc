/*
 * Tracks completion of one job and of any child syncs attached to it, blocking callers on a lock
 * condition until done() is called. Every wait calls the job's preJoin before waiting and postJoin
 * after, so setJob must come before any join. Timed waits draw on one nanosecond budget, spent
 * first on this sync and then on each child in turn.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.db.api.Sync;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A Sync that completes when done() is called; join and isDone also wait on every child added with
 * addChild. Each wait is bracketed by the job's preJoin and postJoin, so the job's exception reaches
 * the waiter.
 */
public class SimpleSync implements Sync, Syncer {
    /**
     * Volatile so done(), join and isDone can check it without the lock.
     */
    private volatile boolean done = false;
    private Scheduler.Job job;
    private final ReentrantLock lock;
    private final Condition doneCondition;
    private final Collection<Sync> children;

    public SimpleSync() {
        this.lock = new ReentrantLock();
        this.doneCondition = lock.newCondition();
        this.children = new CopyOnWriteArrayList<Sync>();
    }

    @Override
    public void reset() {
        // Only clears the flag; children stay attached.
        this.done = false;
    }

    @Override
    public void setJob(Scheduler.Job<?> job) {
        this.job = job;
    }

    @Override
    public void done() {
        // Repeat calls return early and signal nobody.
        if (done)
            return;
        lock.lock();
        try {
            // Set under the lock, so a waiter that saw false under the lock is sure to be woken by
            // this signal.
            done = true;
            doneCondition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    private void join1() throws InterruptedException {
        job.preJoin();
        if (!done) {
            lock.lock();
            try {
                // Looping guards against spurious wakeups.
                while (!done)
                    doneCondition.await();
            } finally {
                lock.unlock();
            }
        }
        job.postJoin();
    }

    /**
     * Returns the nanoseconds left, at least 1 once done. Zero or less means the wait ran out.
     */
    private long joinNanos1(long nanos) throws InterruptedException {
        job.preJoin();
        if (!done) {
            lock.lock();
            try {
                while (!done) {
                    if (nanos <= 0)
                        break;
                    nanos = doneCondition.awaitNanos(nanos);
                }
            } finally {
                lock.unlock();
            }
        }
        job.postJoin();
        // Example: if done() ran just as the budget reached 0, this returns 1, so the caller
        // counts the wait as successful.
        return done ? Math.max(nanos, 1) : nanos;
    }

    private static long joinNanos(Sync sync, long nanos) throws InterruptedException {
        if (sync instanceof SimpleSync)
            return ((SimpleSync) sync).joinNanos1(nanos);
        final long start = System.nanoTime();
        boolean acquired = sync.join(nanos, TimeUnit.NANOSECONDS);
        // -1 marks a timeout for the caller. Otherwise the elapsed time is subtracted: a 5 ms
        // budget with 2 ms spent leaves 3 ms, and a wait that used up the whole budget leaves 0 or
        // less, which join reports as false.
        if (!acquired)
            return -1;
        final long elapsed = System.nanoTime() - start;
        return nanos - elapsed;
    }

    private boolean join1(long timeout, TimeUnit unit) throws InterruptedException {
        // true when this sync alone finished within the timeout; children are not waited for.
        return joinNanos1(unit.toNanos(timeout)) > 0;
    }

    @Override
    public void join() throws InterruptedException {
        join1();

        // Children are waited for one after another, in the order they were added.
        for (Sync sync : children)
            sync.join();
    }

    @Override
    public boolean join(long timeout, TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        // Example: a 10 ms budget with 4 ms spent here leaves 6 ms for the children; the loop
        // stops once the budget is gone.
        nanos = joinNanos1(nanos);

        for (Sync sync : children) {
            if (nanos <= 0)
                break;
            nanos = joinNanos(sync, nanos);
        }

        return nanos > 0;
    }

    @Override
    public boolean isDone() {
        // Only checks flags and never waits.
        if (!done)
            return false;

        for (Sync sync : children) {
            if (!sync.isDone())
                return false;
        }

        return true;
    }

    @Override
    public void addChild(Syncer sync) {
        // Adding itself would make join and isDone recurse without end.
        assert sync != this;
        lock.lock();
        try {
            // The argument must also be a Sync, or the cast fails.
            this.children.add((Sync) sync);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public Void get() throws InterruptedException, ExecutionException {
        // Never returns a value; it only waits for this sync and its children.
        join();
        return null;
    }

    @Override
    public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // Unlike join(timeout, unit), a timeout is reported as TimeoutException.
        if (!join(timeout, unit))
            throw new TimeoutException();
        return null;
    }
}
