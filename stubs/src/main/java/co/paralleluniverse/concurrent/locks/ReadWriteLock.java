// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.concurrent.locks;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;
import java.util.concurrent.locks.LockSupport;

/**
 * A read-write lock held by owners (see RWLock). A writer takes the gate, which makes new readers
 * wait for it, and then waits for the readers already in to leave; an owner already holding S is
 * not new, and takes it again without waiting. Readers are counted in
 * stripes picked by owner (one stripe here, more in WideReadWriteLock). Waits park the thread,
 * through ForkJoinPool.managedBlock.
 */
public class ReadWriteLock implements RWLock {
    private static final int PAD = 16; // ints between two stripes, so they sit on different cache lines
    private final Gate gate = new Gate();
    private final AtomicIntegerArray readers;
    private final ConcurrentHashMap<Object, Integer> holds = new ConcurrentHashMap<>(); // S holds per owner
    private final int mask;
    private volatile boolean writing; // the gate is held
    private volatile Thread draining; // the writer waiting for the readers to leave
    private volatile Object writer;

    public ReadWriteLock() {
        this(1);
    }

    /**
     * stripes must be a power of two.
     */
    protected ReadWriteLock(int stripes) {
        this.mask = stripes - 1;
        this.readers = new AtomicIntegerArray(mask * PAD + 1);
    }

    @Override
    public boolean tryLock(boolean exclusive, Object owner) {
        if (!exclusive)
            return tryRead(owner);
        if (!gate.tryAcquire(1))
            return false;
        writing = true;
        if (readerCount() == 0) {
            writer = owner;
            return true;
        }
        release();
        return false;
    }

    @Override
    public void lock(final boolean exclusive, final Object owner) {
        try {
            ForkJoinPool.managedBlock(new ForkJoinPool.ManagedBlocker() {
                @Override
                public boolean isReleasable() {
                    return tryLock(exclusive, owner);
                }

                @Override
                public boolean block() {
                    if (!exclusive) {
                        gate.acquireShared(1); // returns once no writer holds the gate
                        gate.releaseShared(1); // wakes the next waiter, which that acquire passes over if it is a writer
                        return tryRead(owner);
                    }
                    gate.acquire(1);
                    drain();
                    writer = owner;
                    return true;
                }
            });
        } catch (InterruptedException e) {
            throw new AssertionError(e); // the waits above are not interruptible
        }
    }

    @Override
    public void unlock(boolean exclusive, Object owner) {
        if (exclusive)
            release();
        else {
            holds.computeIfPresent(owner, (o, n) -> n == 1 ? null : n - 1);
            leave(owner);
        }
    }

    @Override
    public void downgrade(Object owner) {
        readers.incrementAndGet(stripe(owner));
        holds.merge(owner, 1, Integer::sum);
        release();
    }

    @Override
    public Object getWriter() {
        return writer;
    }

    private boolean tryRead(Object owner) {
        readers.incrementAndGet(stripe(owner));
        if (!writing) {
            holds.merge(owner, 1, Integer::sum);
            return true;
        }
        // a writer still waiting for the readers waits for this owner's hold too, so it may take another
        if (holds.computeIfPresent(owner, (o, n) -> n + 1) != null)
            return true;
        leave(owner);
        return false;
    }

    private void leave(Object owner) {
        readers.decrementAndGet(stripe(owner));
        if (writing)
            LockSupport.unpark(draining);
    }

    /**
     * Called with the gate held: parks until no reader is left.
     */
    private void drain() {
        draining = Thread.currentThread();
        writing = true;
        boolean interrupted = false;
        while (readerCount() != 0) {
            LockSupport.park(this);
            interrupted |= Thread.interrupted();
        }
        draining = null;
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    private void release() {
        writer = null;
        writing = false;
        gate.release(1);
    }

    private int stripe(Object owner) {
        return (System.identityHashCode(owner) & mask) * PAD;
    }

    private int readerCount() {
        int n = 0;
        for (int i = 0; i <= mask; i++)
            n += readers.get(i * PAD);
        return n;
    }

    /**
     * Held exclusively by the writer; a shared acquire only waits until it is free.
     */
    private static final class Gate extends AbstractQueuedSynchronizer {
        @Override
        protected boolean tryAcquire(int arg) {
            return compareAndSetState(0, 1);
        }

        @Override
        protected boolean tryRelease(int arg) {
            setState(0);
            return true;
        }

        @Override
        protected int tryAcquireShared(int arg) {
            return getState() == 0 ? 1 : -1;
        }

        @Override
        protected boolean tryReleaseShared(int arg) {
            return true;
        }
    }
}
