/*
 * Tests SimpleSync and PendingJobsTracker against TestJob jobs, using short timeouts and later,
 * which runs an action on another thread after a delay. A sync counts as done only when it and
 * each added child are done. join and get block until then, and get rethrows the job's exception.
 * Timed forms return false or throw TimeoutException when time runs out. The tracker's
 * joinAllPendingOperations waits until every started job is marked done.
 */
package co.paralleluniverse.db.tree;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import static co.paralleluniverse.db.tree.TestJob.later;
import static org.junit.Assert.*;

/**
 * The job's syncer, and the tracker of pending jobs, as the scheduler drives them (with TestJob's
 * jobs, which have no scheduler).
 */
public class SyncTest {
    @Test
    public void joinWaitsForTheJobAndItsChildren() throws Exception {
        final SimpleSync sync = new SimpleSync();
        final SimpleSync child = new SimpleSync();
        new TestJob(sync);
        new TestJob(child);
        sync.addChild(child);
        // Marking the parent done is not enough while its child is still pending.
        sync.done();
        assertFalse(sync.isDone());
        // When time runs out, the timed join answers false instead of throwing.
        assertFalse(sync.join(20, TimeUnit.MILLISECONDS));
        later(new Runnable() {
            @Override
            public void run() {
                child.done();
            }
        });
        sync.join();
        assertTrue(sync.isDone());
        // Once the sync is done, a timed join answers true at once.
        assertTrue(sync.join(1, TimeUnit.MILLISECONDS));
    }

    @Test
    public void joinRethrowsTheJobsException() throws Exception {
        final SimpleSync sync = new SimpleSync();
        final TestJob job = new TestJob(sync);
        final IllegalStateException e = new IllegalStateException("user");
        later(new Runnable() {
            @Override
            public void run() {
                // The exception is set before done, so TestJob's postJoin finds it and rethrows it
                // from the waiting get.
                job.exception = e;
                sync.done();
            }
        });
        try {
            sync.get();
            fail();
        } catch (IllegalStateException ex) {
            assertSame(e, ex);
        }
    }

    @Test(expected = TimeoutException.class)
    public void timedGetTimesOutWhenTheJobDoesNotFinish() throws Exception {
        final SimpleSync sync = new SimpleSync();
        new TestJob(sync);
        // Nothing marks the job done, so the 30 ms wait ends in TimeoutException.
        sync.get(30, TimeUnit.MILLISECONDS);
    }

    /**
     * A timed join closes the job's preJoin/postJoin bracket also when it runs out, and a done
     * sync joins even with no time left.
     */
    @Test
    public void timedJoinBracketsTheWaitAndTakesADoneSyncWithNoTimeLeft() throws Exception {
        final SimpleSync sync = new SimpleSync();
        final TestJob job = new TestJob(sync);
        assertFalse(sync.join(10, TimeUnit.MILLISECONDS));
        assertEquals(1, job.postJoins.get());
        sync.done();
        assertTrue(sync.join(0, TimeUnit.MILLISECONDS));
        sync.get(0, TimeUnit.MILLISECONDS);
    }

    @Test
    public void trackerWaitsForPendingJobs() throws Exception {
        final PendingJobsTracker tracker = new PendingJobsTracker();
        final TestJob a = new TestJob(null);
        final TestJob b = new TestJob(null);
        tracker.start(a);
        tracker.start(b);
        final AtomicBoolean joined = new AtomicBoolean();
        final Thread joiner = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    tracker.joinAllPendingOperations();
                    joined.set(true);
                } catch (Exception e) {
                }
            }
        });
        joiner.start();
        tracker.done(a);
        // With only a done, the joiner is still waiting 50 ms later.
        joiner.join(50);
        assertFalse(joined.get());
        tracker.done(b);
        joiner.join(5000);
        assertTrue(joined.get());
        // Each done removed its job from the pending count.
        assertEquals(0, tracker.numPending());
    }
}
