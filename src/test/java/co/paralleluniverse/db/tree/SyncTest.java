package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.util.Exceptions;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The job's syncer, and the tracker of pending jobs, as the scheduler drives them. The jobs here have
 * no scheduler (making one would load the builder, and with it the licence check), so they join
 * without the in-transaction check and rethrow their exception after the wait, as a
 * ConcurrentScheduler job does.
 */
public class SyncTest {
    static class TestJob extends Scheduler.Job<Object> {
        volatile Throwable exception;

        TestJob(Syncer syncer) {
            super(syncer);
        }

        @Override
        public void preJoin() {
        }

        @Override
        public void postJoin() {
            if (exception != null)
                Exceptions.rethrow(exception);
        }

        @Override
        public Scheduler<Object> getScheduler() {
            return null;
        }

        @Override
        public DbStore<Object, ?> getStore() {
            return null;
        }

        @Override
        public State getState() {
            return null;
        }

        @Override
        public void run() {
        }

        @Override
        public <T> void descendAgain(LockMode lockMode, boolean keepTransactionOpen, Scheduler.Operation<Object, T> op) {
        }

        @Override
        public boolean isDone() {
            return false;
        }
    }

    private static Thread later(final Runnable r) {
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                r.run();
            }
        });
        t.start();
        return t;
    }

    @Test
    public void joinWaitsForTheJobAndItsChildren() throws Exception {
        final SimpleSync sync = new SimpleSync();
        final SimpleSync child = new SimpleSync();
        new TestJob(sync);
        new TestJob(child);
        sync.addChild(child);
        sync.done();
        assertFalse(sync.isDone());
        assertFalse(sync.join(20, TimeUnit.MILLISECONDS));
        later(new Runnable() {
            @Override
            public void run() {
                child.done();
            }
        });
        sync.join();
        assertTrue(sync.isDone());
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
        sync.get(30, TimeUnit.MILLISECONDS);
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
        joiner.join(50);
        assertFalse(joined.get());
        tracker.done(b);
        joiner.join(5000);
        assertTrue(joined.get());
        assertEquals(0, tracker.numPending());
    }
}
