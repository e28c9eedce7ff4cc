package co.paralleluniverse.db.store.memory;

import co.paralleluniverse.concurrent.forkjoin.BlockableForkJoinTask;
import co.paralleluniverse.concurrent.forkjoin.ForkJoinReadWriteLock;
import co.paralleluniverse.concurrent.locks.RWLock;
import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.DbBuilder;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The LockerStore of a ForkJoinScheduler: each lock is a ForkJoinReadWriteLock, and a task waiting
 * on it reports the lock and the mode, so the scheduler's contention statistics see the wait.
 */
public abstract class FJLockerStore extends LockerStore {
    public FJLockerStore(DbBuilder builder) {
        super(builder);
    }

    @Override
    protected Locker<AbstractReferencedObject> allocateReference(boolean isData, AbstractReferencedObject<Locker<AbstractReferencedObject>> obj) {
        final Locker<AbstractReferencedObject> ref = new Locker<AbstractReferencedObject>(this) {
            @Override
            protected RWLock createLock() {
                return new FJLock(super.createLock());
            }
        };
        associateReference(ref, obj);
        return ref;
    }

    /**
     * Wraps the lock the wideLocks setting picks; queueLength() counts the blocking waits.
     */
    static final class FJLock implements RWLock, ForkJoinReadWriteLock {
        private final RWLock lock;
        private final AtomicInteger waiting = new AtomicInteger();

        FJLock(RWLock lock) {
            this.lock = lock;
        }

        @Override
        public int queueLength() {
            return waiting.get();
        }

        @Override
        public void lock(boolean exclusive, Object owner) {
            if (lock.tryLock(exclusive, owner))
                return;
            final BlockableForkJoinTask<?> task = BlockableForkJoinTask.getCurrent();
            waiting.incrementAndGet();
            if (task != null)
                task.enqueue(this, exclusive ? 1 : 0);
            try {
                lock.lock(exclusive, owner);
            } finally {
                // the waiter leaves the count before the task clears, which may drop the lock from the statistics
                waiting.decrementAndGet();
                if (task != null)
                    task.clearEnqueued();
            }
        }

        @Override
        public boolean tryLock(boolean exclusive, Object owner) {
            return lock.tryLock(exclusive, owner);
        }

        @Override
        public void unlock(boolean exclusive, Object owner) {
            lock.unlock(exclusive, owner);
        }

        @Override
        public void downgrade(Object owner) {
            lock.downgrade(owner);
        }

        @Override
        public Object getWriter() {
            return lock.getWriter();
        }
    }
}
