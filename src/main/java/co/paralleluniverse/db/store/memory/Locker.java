package co.paralleluniverse.db.store.memory;

import co.paralleluniverse.concurrent.locks.RWLock;
import co.paralleluniverse.concurrent.locks.ReadWriteLock;
import co.paralleluniverse.concurrent.locks.WideReadWriteLock;

/**
 * A reference of the in-memory store: the object, and a read-write lock around it that
 * transactions hold, with a version that changes with each exclusive hold.
 */
public class Locker<O> {
    private final LockerStore store;
    private final RWLock lock;
    private volatile O obj;
    /**
     * Twice the version, plus one while a transaction holds the lock X. Only the X holder
     * writes it.
     */
    private volatile int seq;

    public Locker(LockerStore store) {
        this.store = store;
        this.lock = createLock();
    }

    /**
     * The store's wideLocks setting picks the lock.
     */
    protected RWLock createLock() {
        return store.wideLocks ? new WideReadWriteLock() : new ReadWriteLock();
    }

    public O getObj() {
        return obj;
    }

    public void setObj(O obj) {
        this.obj = obj;
    }

    public boolean isWriter(Transaction txn) {
        return lock.getWriter() == txn;
    }

    public Transaction getExclusiveTransaction() {
        return (Transaction) lock.getWriter();
    }

    public boolean tryLock(boolean exclusive, Transaction txn) {
        if (!lock.tryLock(exclusive, txn))
            return false;
        if (exclusive)
            seq++;
        return true;
    }

    public void lock(boolean exclusive, Transaction txn) {
        lock.lock(exclusive, txn);
        if (exclusive)
            seq++;
    }

    /**
     * Locks, and keeps the lock only if the version is still the given one.
     */
    public boolean lock(boolean exclusive, int version, Transaction txn) {
        lock(exclusive, txn);
        if (getVersionLocked() == version)
            return true;
        unlock(exclusive, txn);
        return false;
    }

    public void unlock(boolean exclusive, Transaction txn) {
        if (exclusive)
            seq++;
        lock.unlock(exclusive, txn);
    }

    /**
     * Ends the X hold (the version changes) and keeps S.
     */
    public void downgrade(Transaction txn) {
        seq++;
        lock.downgrade(txn);
    }

    /**
     * The version, or -1 while a transaction holds the lock X; read without a lock.
     */
    public int getVersion() {
        final int s = seq;
        return (s & 1) != 0 ? -1 : s >>> 1;
    }

    /**
     * The version, read while holding the lock.
     */
    public int getVersionLocked() {
        return seq >>> 1;
    }
}
