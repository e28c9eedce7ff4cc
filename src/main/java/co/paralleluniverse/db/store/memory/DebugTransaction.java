/*
 * Tracks a transaction's locks for debugging: concurrent sets hold the locks it owns in X and in S
 * mode, plus pending lock attempts stamped with their start time. attemptLock rejects locking a
 * lock again in a conflicting mode and records the attempt, and addLock moves it from pending to
 * held. findDeadlock searches from each attempt pending for over 3000 ms through the exclusive
 * holders of locks, and fails with an AssertionError naming the chain if the search reaches a lock
 * this transaction holds. close fails if any lock is still held.
 */
package co.paralleluniverse.db.store.memory;

import co.paralleluniverse.concurrent.util.MapUtil;
import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.DbStore;
import co.paralleluniverse.db.tree.LockMode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DebugTransaction extends Transaction {
    private final DbStore<Locker<AbstractReferencedObject>, Transaction> store;
    /**
     * Attempts compare equal by lock alone, so a second attempt on a lock already pending keeps
     * the first start time.
     */
    private Set<AttemptTime> locksAttempted = Collections.newSetFromMap(MapUtil.
            <AttemptTime, Boolean>newConcurrentHashMap());
    private final Set<Locker<AbstractReferencedObject>> xLocks = Collections.newSetFromMap(MapUtil.
            <Locker<AbstractReferencedObject>, Boolean>newConcurrentHashMap());
    private final Set<Locker<AbstractReferencedObject>> sLocks = Collections.newSetFromMap(MapUtil.
            <Locker<AbstractReferencedObject>, Boolean>newConcurrentHashMap());

    public DebugTransaction(Object job, DbStore<Locker<AbstractReferencedObject>, Transaction> store) {
        super(job);
        this.store = store;
    }

    @Override
    void attemptLock(final Locker<AbstractReferencedObject> ref, LockMode lockMode) {
        // Any mode on a lock already held X fails, and X on a lock held S fails. S on a lock
        // already held S passes.
        if (xLocks.contains(ref))
            throw new RuntimeException("txn: " + this + " attempted to lock " + ref + " " + lockMode + " while it's already locked X");
        if (lockMode == LockMode.X && sLocks.contains(ref))
            throw new RuntimeException("txn: " + this + " attempted to lock " + ref + " " + lockMode + " while it's already locked S");
        // The timestamp lets findDeadlock skip attempts that have not waited long.
        locksAttempted.add(new AttemptTime(ref, System.currentTimeMillis()));
    }

    public void findDeadlock() {
        final long time = System.currentTimeMillis();
        for (AttemptTime at : locksAttempted) {
            // For example, an attempt started at 1000 is searched at 4500 (3500 > 3000) but not at
            // 3800 (2800).
            if (time - at.start > 3000)
                findDeadlock(at.ref);
        }
    }

    private void findDeadlock(Locker<AbstractReferencedObject> lock) {
        final String str = findDeadlock(this, lock, new HashSet<DebugTransaction>());
        if (str != null)
            throw new AssertionError("DEADLOCK: " + str);
    }

    /**
     * Follows only exclusive holders: the X holder of lock, then each lock that holder waits on. A
     * cycle is reported when one of those locks is held by this transaction, the root of the
     * search, not by txn. Each holder is followed once, so a cycle among other transactions ends
     * the search.
     */
    private String findDeadlock(DebugTransaction txn, Locker<AbstractReferencedObject> lock, Set<DebugTransaction> visited) {
        // The cast expects every exclusive holder to be a DebugTransaction.
        DebugTransaction writer = (DebugTransaction) (lock.getExclusiveTransaction());

        // visited.add returns false for a holder already seen, so no holder is followed twice.
        if (writer != null && visited.add(writer)) {
            for (AttemptTime at : writer.locksAttempted) {
                final Locker<AbstractReferencedObject> lck = at.ref;

                // xLocks and sLocks here belong to this, the search root, not to txn or writer.
                if (xLocks.contains(lck))
                    return "txn: " + txn + " waiting on lock: " + lock + " which is held X by txn: " + writer + " waiting on " + lck + " which is held X by me: " + this;
                if (sLocks.contains(lck))
                    return "txn: " + txn + " waiting on lock: " + lock + " which is held X by txn: " + writer + " waiting on " + lck + " which is held S by me: " + this;

                // A chain found deeper down is returned with this level's hop added in front.
                final String str = findDeadlock(writer, lck, visited);
                if (str != null)
                    return "txn: " + txn + " waiting on lock: " + lock + " which is held X by txn: " + str;
            }
        }

        return null;
    }

    @Override
    void addLock(Locker<AbstractReferencedObject> ref, LockMode lockMode) {
        locksHeld(lockMode).add(ref);
        // Start time 0 is enough to remove the attempt, because equality ignores the time.
        locksAttempted.remove(new AttemptTime(ref, 0));
    }

    @Override
    void removeLock(Locker<AbstractReferencedObject> ref, LockMode lockMode) {
        // Releasing a lock leaves the pending attempts untouched.
        locksHeld(lockMode).remove(ref);
    }

    @Override
    void close() {
        if (xLocks.isEmpty() && sLocks.isEmpty())
            return;
        // The message lists every lock still held in each mode.
        throw new AssertionError("Unfreed locks in txn " + this + " X: " + xLocks + " S: " + sLocks);
    }

    private Set<Locker<AbstractReferencedObject>> locksHeld(LockMode lockMode) {
        if (lockMode == LockMode.X)
            return xLocks;
        // With assertions disabled, any mode other than X is treated as S.
        assert lockMode == LockMode.S;
        return sLocks;
    }

    /**
     * Returns the live concurrent set, so callers see later changes.
     */
    public Set<Locker<AbstractReferencedObject>> getXLocks() {
        return xLocks;
    }

    public Set<Locker<AbstractReferencedObject>> getSLocks() {
        return sLocks;
    }

    @Override
    public String toString() {
        return super.toString() + " (xLocks: " + xLocks + ", sLocks: " + sLocks + ')';
    }

    private static class AttemptTime {
        final Locker<AbstractReferencedObject> ref;
        final long start;

        public AttemptTime(Locker<AbstractReferencedObject> ref, long start) {
            this.ref = ref;
            this.start = start;
        }

        @Override
        public int hashCode() {
            // Hashes by lock only, consistent with equals.
            return ref.hashCode();
        }

        // equality by lock only, so an attempt can be removed regardless of its start time
        @Override
        public boolean equals(Object obj) {
            return obj instanceof AttemptTime && ref.equals(((AttemptTime) obj).ref);
        }
    }
}
