/*
 * Completion signal for a tree job that fibers can wait on through Quasar's
 * SimpleConditionSynchronizer. done sets a volatile flag and wakes waiters, and reset clears it
 * for reuse. join waits on this sync, then on each child added through addChild. The timed join
 * spends one nanosecond budget across this sync and its children in order. setJob must come before
 * any join, since every wait is bracketed by the job's preJoin and postJoin.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.quasar.Sync;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Syncer;
import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.strands.SimpleConditionSynchronizer;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class QuasarSync implements Sync, Syncer {
    private volatile boolean done = false;
    private Scheduler.Job job;
    private final SimpleConditionSynchronizer sync = new SimpleConditionSynchronizer(this);
    /**
     * Copy-on-write lets children be added while a join or isDone walks the list.
     */
    private final Collection<Sync> children = new CopyOnWriteArrayList<Sync>();

    @Override
    public void reset() {
        this.done = false;
    }

    public Scheduler.Job getJob() {
        return job;
    }

    @Override
    public void setJob(Scheduler.Job<?> job) {
        this.job = job;
    }

    @Override
    public void done() {
        // A repeat call returns early, so waiters are signalled only once until reset.
        if (done)
            return;
        this.done = true;
        sync.signalAll();
    }

    private void join1() throws InterruptedException, SuspendExecution {
        job.preJoin();
        if (done) {
            job.postJoin();
            return;
        }

        final Object token = sync.register();
        try {
            // done is re-tested after each await, so a wake-up with the flag still false waits
            // again; i counts the rounds.
            for (int i = 0; !done; i++)
                sync.await(i);
        } finally {
            sync.unregister(token);
        }

        job.postJoin();
    }

    /**
     * Returns the nanoseconds left, at least 1 once done; zero or less means the wait ran out.
     * Example: a budget of 1,000,000 with completion after 300,000 returns 700,000.
     */
    private long joinNanos1(long nanos) throws InterruptedException, SuspendExecution {
        job.preJoin();
        if (done) {
            job.postJoin();
            return Math.max(nanos, 1);
        }

        final long deadline = System.nanoTime() + nanos;
        final Object token = sync.register();
        try {
            for (int i = 0; !done; i++) {
                if (nanos <= 0)
                    break;
                sync.awaitNanos(i, nanos);
                nanos = deadline - System.nanoTime();
            }
        } finally {
            sync.unregister(token);
        }

        job.postJoin();
        return done ? Math.max(nanos, 1) : nanos;
    }

    /**
     * For other Sync kinds, the remaining budget is the time measured around a timed join, or -1
     * on timeout. Example: 500 ns left and a child finishing in 200 ns gives 300.
     */
    private static long joinNanos(Sync sync, long nanos) throws InterruptedException, SuspendExecution {
        if (sync instanceof QuasarSync)
            return ((QuasarSync) sync).joinNanos1(nanos);
        else {
            final long start = System.nanoTime();
            if (!sync.join(nanos, TimeUnit.NANOSECONDS))
                return -1;
            final long elapsed = System.nanoTime() - start;
            return nanos - elapsed;
        }
    }

    protected boolean join1(long timeout, TimeUnit unit) throws InterruptedException, SuspendExecution {
        long nanos = unit.toNanos(timeout);
        nanos = joinNanos1(nanos);
        // This checks only this sync, not its children; joinNanos1 returns at least 1 once done,
        // so completion reads as true.
        return nanos > 0;
    }

    @Override
    public void join() throws InterruptedException, SuspendExecution {
        join1();
        for (Sync child : children)
            child.join();
    }

    protected boolean isDone1() {
        return done;
    }

    @Override
    public boolean join(long timeout, TimeUnit unit) throws InterruptedException, SuspendExecution {
        long nanos = unit.toNanos(timeout);
        nanos = joinNanos1(nanos);
        // The budget carries from this sync to each child and stops once spent. Example: 10 ms
        // total, 4 ms here, 5 ms on the first child leaves 1 ms for the second.
        for (Sync child : children) {
            if (nanos <= 0)
                break;
            nanos = joinNanos(child, nanos);
        }
        return nanos > 0;
    }

    @Override
    public boolean isDone() {
        if (!done)
            return false;
        for (Sync child : children) {
            if (!child.isDone())
                return false;
        }
        return true;
    }

    @Override
    public void addChild(Syncer sync) {
        // A sync that was its own child would make join recurse into itself without end.
        assert sync != this;
        children.add((Sync) sync);
    }

    protected Collection<Sync> getChildren() {
        return children;
    }
}
