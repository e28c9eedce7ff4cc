/*
 * Tests Locker's shared and exclusive holds per transaction, over a ReadWriteLock handed in from
 * outside: many readers at once, one writer alone, downgrade from exclusive to shared, waking of
 * waiting threads, and a version that moves with each exclusive hold. Blocked callers run on their
 * own threads. A timed latch await, or polling the thread until it parks, shows whether they have
 * got in.
 */
package co.paralleluniverse.db.store.memory;

import co.paralleluniverse.concurrent.forkjoin.BlockableForkJoinTask;
import co.paralleluniverse.concurrent.locks.RWLock;
import co.paralleluniverse.concurrent.locks.ReadWriteLock;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The store's lock, held by transactions. The Lockers here have no store (making one would load
 * DbStore, and with it the licence check), so they are given their lock.
 */
public class LockerTest {
    private final Transaction a = new Transaction("a");
    private final Transaction b = new Transaction("b");

    /**
     * createLock returns the same lock object on every call. A test can therefore keep that object
     * and inspect it, as forkJoinTaskReportsItsWait does with queueLength.
     */
    private static Locker<Object> locker(final RWLock lock) {
        return new Locker<Object>(null) {
            @Override
            protected RWLock createLock() {
                return lock;
            }
        };
    }

    private static Thread start(Runnable r) {
        final Thread t = new Thread(r);
        t.start();
        return t;
    }

    @Test
    public void sharedAndExclusive() {
        final Locker<Object> ref = locker(new ReadWriteLock());
        assertTrue(ref.tryLock(false, a));
        assertTrue(ref.tryLock(false, b));
        // No writer gets in while readers hold the lock, even when that writer is b, which is
        // already one of the readers.
        assertFalse(ref.tryLock(true, b));
        ref.unlock(false, a);
        ref.unlock(false, b);

        assertTrue(ref.tryLock(true, a));
        assertTrue(ref.isWriter(a));
        assertFalse(ref.isWriter(b));
        assertSame(a, ref.getExclusiveTransaction());
        // While a holds the exclusive lock, b is refused both modes, and tryLock answers false
        // instead of blocking.
        assertFalse(ref.tryLock(false, b));
        assertFalse(ref.tryLock(true, b));
        ref.unlock(true, a);
        assertNull(ref.getExclusiveTransaction());
        assertTrue(ref.tryLock(true, b));
    }

    @Test
    public void waitersGetInOnDowngradeAndUnlock() throws Exception {
        final Locker<Object> ref = locker(new ReadWriteLock());
        final Transaction c = new Transaction("c");
        final CountDownLatch bIn = new CountDownLatch(1);
        final CountDownLatch cIn = new CountDownLatch(1);
        ref.lock(true, a);
        start(() -> {
            ref.lock(false, b);
            bIn.countDown();
        });
        // The 100 ms timeout only shows that b's thread, queued behind a's exclusive hold, did not
        // get in within that time.
        assertFalse(bIn.await(100, TimeUnit.MILLISECONDS));
        // Downgrading turns a's exclusive hold into a shared one, which lets the waiting reader b
        // in.
        ref.downgrade(a);
        assertTrue(bIn.await(5, TimeUnit.SECONDS));
        assertFalse(ref.isWriter(a));

        // X waits for both readers; b's S, taken on the other thread, is released here
        final Thread t = start(() -> {
            ref.lock(true, c);
            cIn.countDown();
        });
        ref.unlock(false, a);
        assertFalse(cIn.await(100, TimeUnit.MILLISECONDS));
        ref.unlock(false, b);
        assertTrue(cIn.await(5, TimeUnit.SECONDS));
        t.join();
        assertTrue(ref.isWriter(c));
    }

    /**
     * Polls every millisecond and returns only once t is in WAITING. It is therefore used only on
     * threads that block in lock without a timeout.
     */
    private static void awaitParked(Thread t) throws InterruptedException {
        while (t.getState() != Thread.State.WAITING)
            Thread.sleep(1);
    }

    @Test
    public void writerQueuedBehindReaderGetsInOnceReaderLeaves() throws Exception {
        final Locker<Object> ref = locker(new ReadWriteLock());
        final Transaction c = new Transaction("c");
        ref.lock(true, a);
        final Thread r = start(() -> {
            ref.lock(false, b);
            ref.unlock(false, b);
        });
        // r waits for its shared lock behind a's exclusive hold before w starts, so both are
        // queued when a unlocks.
        awaitParked(r);
        final Thread w = start(() -> {
            ref.lock(true, c);
            ref.unlock(true, c);
        });
        awaitParked(w);
        ref.unlock(true, a); // either may get in first; neither is left waiting
        // The joins are bounded, so a thread still stuck after 5 s fails the isAlive check instead
        // of hanging the test.
        r.join(5000);
        w.join(5000);
        assertFalse(r.isAlive() || w.isAlive());
    }

    @Test
    public void ownerHoldingSharedTakesItAgainPastWaitingWriter() throws Exception {
        final Locker<Object> ref = locker(new ReadWriteLock());
        final Transaction c = new Transaction("c");
        final CountDownLatch aAgain = new CountDownLatch(1);
        final CountDownLatch cIn = new CountDownLatch(1);
        ref.lock(false, a);
        final Thread w = start(() -> {
            ref.lock(true, c);
            cIn.countDown();
        });
        awaitParked(w);
        // The second shared request for a comes from a new thread and is still granted while
        // writer c waits, so holds belong to the transaction, not the thread.
        start(() -> {
            ref.lock(false, a);
            aAgain.countDown();
        });
        assertTrue(aAgain.await(5, TimeUnit.SECONDS));
        assertFalse(ref.tryLock(false, b)); // a new reader still waits for the writer
        // a now holds shared twice, so this first unlock leaves one hold and c keeps waiting.
        ref.unlock(false, a);
        assertFalse(cIn.await(100, TimeUnit.MILLISECONDS));
        ref.unlock(false, a);
        assertTrue(cIn.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void versionChangesWithEachExclusiveHold() {
        final Locker<Object> ref = locker(new ReadWriteLock());
        final int v = ref.getVersion();
        ref.lock(false, a);
        ref.unlock(false, a);
        assertEquals(v, ref.getVersion());

        ref.lock(true, a);
        // During an exclusive hold, getVersion answers -1, while getVersionLocked still gives the
        // version from before the hold.
        assertEquals(-1, ref.getVersion());
        assertEquals(v, ref.getVersionLocked());
        ref.unlock(true, a);
        assertNotEquals(v, ref.getVersion());

        // a lock at a stale version is not kept
        assertFalse(ref.lock(true, v, b));
        assertNull(ref.getExclusiveTransaction());
        final int v1 = ref.getVersion();
        // With the current version, the versioned lock is granted and kept.
        assertTrue(ref.lock(true, v1, b));
        ref.downgrade(b);
        // Downgrading ends the exclusive hold too, so it also moves the version on, and a reader
        // can then join b.
        assertNotEquals(v1, ref.getVersion());
        assertTrue(ref.tryLock(false, a));
    }

    @Test
    public void forkJoinTaskReportsItsWait() throws Exception {
        // The FJLock wrapper is the lock that Locker uses, so the parked task's queue can be read
        // through the same object.
        final FJLockerStore.FJLock lock = new FJLockerStore.FJLock(new ReadWriteLock());
        final Locker<Object> ref = locker(lock);
        final CountDownLatch parked = new CountDownLatch(1);
        // onParked fills this array on the pool's worker. The latch countdown comes before the
        // main thread's await returns, so those writes are visible when it reads them.
        final Object[] seen = new Object[3];
        final BlockableForkJoinTask<Void> task = new BlockableForkJoinTask<Void>() {
            @Override
            protected void compute() {
                ref.lock(true, b);
            }

            @Override
            protected void onParked(boolean yield) {
                seen[0] = getEnqueuedOn();
                seen[1] = getLockMode();
                seen[2] = lock.queueLength();
                parked.countDown();
            }
        };
        ref.lock(false, a);
        final ForkJoinPool pool = new ForkJoinPool(1);
        try {
            pool.execute(task);
            assertTrue(parked.await(5, TimeUnit.SECONDS));
            // While parked, the task reports this lock as the one it is enqueued on, along with
            // its requested mode, and the queue holds that one waiter.
            assertArrayEquals(new Object[]{lock, 1, 1}, seen);
            ref.unlock(false, a);
            task.get(5, TimeUnit.SECONDS);
            // Once the lock is granted, the task is dequeued and the lock's queue is empty.
            assertNull(task.getEnqueuedOn());
            assertEquals(0, lock.queueLength());
            assertTrue(ref.isWriter(b));
        } finally {
            pool.shutdownNow();
        }
    }
}
