/*
 * Checks QuasarSync's join: it waits for the sync and for each child added to it, rethrows the
 * exception set on the job, and, when timed, returns false on timeout and true once everything is
 * done.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.tree.TestJob;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static co.paralleluniverse.db.tree.TestJob.later;
import static org.junit.Assert.*;

/**
 * The fiber API's syncer, as the scheduler drives it (with TestJob's jobs, which have no scheduler).
 */
public class QuasarSyncTest {
    @Test
    public void joinWaitsForTheJobAndItsChildren() throws Exception {
        final QuasarSync sync = new QuasarSync();
        final QuasarSync child = new QuasarSync();
        // Each TestJob is built with its sync and not kept.
        new TestJob(sync);
        new TestJob(child);
        sync.addChild(child);
        later(new Runnable() {
            @Override
            public void run() {
                // The parent is marked done first, so join returning shows it also waited for the
                // child.
                sync.done();
                child.done();
            }
        });
        // Done is set only inside the Runnable passed to later, so join must wait for it.
        assertFalse(sync.isDone());
        sync.join();
        assertTrue(sync.isDone());
    }

    @Test
    public void joinRethrowsTheJobsException() throws Exception {
        final QuasarSync sync = new QuasarSync();
        final TestJob job = new TestJob(sync);
        final IllegalStateException e = new IllegalStateException("user");
        later(new Runnable() {
            @Override
            public void run() {
                // The exception is set before done, so join sees it on waking.
                job.exception = e;
                sync.done();
            }
        });
        try {
            sync.join();
            fail();
        } catch (IllegalStateException ex) {
            // assertSame proves the very exception comes back, not a wrapper.
            assertSame(e, ex);
        }
    }

    @Test
    public void timedJoinTimesOutOnAPendingChild() throws Exception {
        final QuasarSync sync = new QuasarSync();
        final QuasarSync child = new QuasarSync();
        new TestJob(sync);
        new TestJob(child);
        sync.addChild(child);
        // The parent is done but the child is pending, so the join must use its full 30 ms and
        // fail.
        sync.done();
        final long start = System.nanoTime();
        assertFalse(sync.join(30, TimeUnit.MILLISECONDS));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(30));
        child.done();
        assertTrue(sync.join(30, TimeUnit.MILLISECONDS));
    }

    /**
     * A timed join closes the job's preJoin/postJoin bracket also when it runs out, and a done
     * sync joins even with no time left.
     */
    @Test
    public void timedJoinBracketsTheWaitAndTakesADoneSyncWithNoTimeLeft() throws Exception {
        final QuasarSync sync = new QuasarSync();
        final TestJob job = new TestJob(sync);
        // Nothing is done, so the join times out; one postJoin shows the bracket was closed
        // anyway.
        assertFalse(sync.join(10, TimeUnit.MILLISECONDS));
        assertEquals(1, job.postJoins.get());
        sync.done();
        assertTrue(sync.join(0, TimeUnit.MILLISECONDS));
    }
}
