/*
 * Counts tree jobs that have started and not yet finished, so that callers can wait for all of
 * them. In debug mode it also records the pending job objects in sets, and joining goes through
 * each job's syncer. Otherwise only counters are kept, and a condition synchronizer wakes joiners
 * when the visible count drops to zero. Hidden jobs are counted separately and are not waited for
 * in the non-debug mode.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.common.util.Objects;
import co.paralleluniverse.concurrent.util.MapUtil;
import co.paralleluniverse.db.api.Sync;
import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.strands.SimpleConditionSynchronizer;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks and synchronizes the number of currently performed tree operations.
 * When {@code TRACK_PENDING} is {@code true}, a set of pending {@link Scheduler.Job} objects is kept, trading
 * performance for extra debugging info.
 */
public class PendingJobsTracker {
    private static final boolean TRACK_PENDING = Debug.isDebug();

    /**
     * Only one of the tracking sets and pendingConditional is created, depending on TRACK_PENDING,
     * so the unused one is null.
     */
    final Set<Scheduler.Job> pendingJobs = TRACK_PENDING ? Collections.newSetFromMap(MapUtil.<Scheduler.Job, Boolean>newConcurrentHashMap()) : null;
    final Set<Object> pendingHidden = TRACK_PENDING & Debug.isDebug() ? Collections.newSetFromMap(MapUtil.newConcurrentHashMap()) : null;
    final AtomicLong pendingCount = new AtomicLong();
    final AtomicLong hiddenPendingCount = new AtomicLong();
    final SimpleConditionSynchronizer pendingConditional = TRACK_PENDING ? null : new SimpleConditionSynchronizer(this);

    void start(Scheduler.Job<?> job) {
        // Jobs that report shouldDescendAgain are not counted again.
        if (job.shouldDescendAgain())
            return;
        final boolean hidden = job instanceof ConcurrentScheduler.HiddenJob;
        (hidden ? hiddenPendingCount : pendingCount).incrementAndGet();
        if (TRACK_PENDING) {
            boolean res = true;
            if (!hidden)
                res = pendingJobs.add(job);
            else if (Debug.isDebug())
                res = pendingHidden.add(Objects.identity(job));
            assert res : "already contained job " + job;
        }
    }

    void done(Scheduler.Job<?> job) {
        final boolean hidden = job instanceof ConcurrentScheduler.HiddenJob;
        final long count = (hidden ? hiddenPendingCount : pendingCount).decrementAndGet();
        assert count >= 0 : "count = " + count;
        if (TRACK_PENDING) {
            boolean res = true;
            if (!hidden)
                res = pendingJobs.remove(job);
            else if (Debug.isDebug())
                res = pendingHidden.remove(Objects.identity(job));
            assert res : "did not contain job " + job;
        } else if (count == 0 && !hidden)
            pendingConditional.signalAll();
    }

    long numPending() {
        // Includes hidden jobs, unlike the wait condition in joinAllPendingOperations.
        return pendingCount.get() + hiddenPendingCount.get();
    }

    public void joinAllPendingOperations() throws InterruptedException, SuspendExecution {
        if (TRACK_PENDING) {
            RuntimeException exception = null;
            // Each job's syncer is joined in turn and then removed, even if its join threw.
            for (final Iterator<Scheduler.Job> it = pendingJobs.iterator(); it.hasNext();) {
                final Scheduler.Job job = it.next();
                try {
                    final Object s = job.getSyncer();
                    if (s instanceof Sync)
                        ((Sync) s).join();
                    else
                        ((co.paralleluniverse.db.quasar.Sync) s).join();
                } catch (RuntimeException e) {
                    // Only the first RuntimeException is kept; it is rethrown after every job has
                    // been joined.
                    if (exception == null)
                        exception = e;
                }
                it.remove();
            }

            if (exception != null)
                throw exception;
        } else {
            final Object token = pendingConditional.register();
            try {
                // The loop counter is passed to await on each round; the wait ends once no visible
                // (non-hidden) jobs remain.
                for (int i = 0; pendingCount.get() > 0; i++)
                    pendingConditional.await(i);
            } finally {
                // Unregisters in finally, so an interrupt does not leave the registration behind.
                pendingConditional.unregister(token);
            }
        }
    }

    @Override
    public String toString() {
        // Outside debug mode both sets are null and print as "null".
        return "pending: " + pendingCount.get() + " jobs: " + pendingJobs + " hidden: " + pendingHidden;
    }
}
