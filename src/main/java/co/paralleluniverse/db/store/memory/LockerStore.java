/*
 * Keeps an in-memory tree store in which each reference is a Locker that carries a read-write lock
 * and points both ways to its object. Every lock method follows the same order: reject a
 * downgrade, record the attempt on the transaction (not in tryLock), take the lock, assert the
 * object is clean, then record the held lock on the transaction. Unlocking first clears the
 * object's dirty flag, which only its writer may hold, and then releases. In debug mode
 * transactions are DebugTransactions kept in a shared set, which the deadlock-detector thread
 * scans.
 */
package co.paralleluniverse.db.store.memory;

import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.concurrent.locks.RWLock;
import co.paralleluniverse.concurrent.locks.ReadWriteLock;
import co.paralleluniverse.concurrent.locks.WideReadWriteLock;
import co.paralleluniverse.concurrent.util.MapUtil;
import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.DbBuilder;
import co.paralleluniverse.db.tree.DbStore;
import co.paralleluniverse.db.tree.IKnowWhatImDoing;
import co.paralleluniverse.db.tree.LockMode;

import java.util.Collections;
import java.util.Set;

public abstract class LockerStore extends DbStore<Locker<AbstractReferencedObject>, Transaction> {
    private static final boolean USE_DEBUG_TRANSACTIONS = false;
    private static final boolean DEADLOCK_DETECTOR = false;
    private volatile Locker<AbstractReferencedObject> root;
    private String name;
    /**
     * Non-null only when debug mode is on at construction. It is backed by a concurrent map so the
     * detector thread can iterate it while other threads add and remove transactions.
     */
    private final Set<DebugTransaction> activeTransactions = Debug.isDebug() ? Collections.newSetFromMap(MapUtil.<DebugTransaction, Boolean>newConcurrentHashMap()) : null;
    private final boolean optimistic;
    /**
     * Read by every Locker's createLock, so it fixes the lock type of all references this store
     * allocates.
     */
    final boolean wideLocks;

    public LockerStore(DbBuilder builder) {
        this.optimistic = builder.isOptimisticLocking();
        this.wideLocks = builder.isWideLocks();
        // The detector thread starts only when both debug mode and the DEADLOCK_DETECTOR constant
        // are on.
        if (Debug.isDebug() && DEADLOCK_DETECTOR)
            new Thread(new DeadlockDetector(this), "Deadlock-Detector").start();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean needToLockSiblings() {
        return false;
    }

    @Override
    public boolean optimisticLockingPossible() {
        return optimistic;
    }

    @Override
    public Locker<AbstractReferencedObject> getRoot() {
        return root;
    }

    @Override
    public void setRoot(Locker<AbstractReferencedObject> root) {
        this.root = root;
    }

    @Override
    protected Locker<AbstractReferencedObject> allocateReference(boolean isData, AbstractReferencedObject<Locker<AbstractReferencedObject>> obj) {
        // An anonymous Locker subclass is used so the lock type can follow this store's wideLocks
        // setting; isData plays no part in the choice.
        Locker<AbstractReferencedObject> ref = new Locker<AbstractReferencedObject>(this) {
            @Override
            protected RWLock createLock() {
                return wideLocks ? new WideReadWriteLock() : new ReadWriteLock();
            }
        };
        // Links ref and object both ways before the ref is handed out, so getObj never sees an
        // unbound ref.
        associateReference(ref, obj);
        return ref;
    }

    protected void associateReference(Locker<AbstractReferencedObject> ref, AbstractReferencedObject<Locker<AbstractReferencedObject>> obj) {
        ref.setObj(obj);
        obj.setRef(ref);
    }

    @Override
    public AbstractReferencedObject<Locker<AbstractReferencedObject>> get(Locker<AbstractReferencedObject> ref, Transaction txn) {
        AbstractReferencedObject<Locker<AbstractReferencedObject>> obj = ref.getObj();
        // A deleted object reads as absent, so callers get null rather than a stale object.
        return obj.isDeleted() ? null : obj;
    }

    @Override
    public void remove(Locker<AbstractReferencedObject> ref, Transaction txn) {
        // A null ref is still passed on to super.remove, with a null object.
        if (ref != null) {
            nullifyRef(ref.getObj());
        }
        super.remove(ref, ref != null ? ref.getObj() : null);
    }

    @Override
    public boolean isData(Locker<AbstractReferencedObject> ref) {
        return isData(ref.getObj());
    }

    @Override
    public long lock(Locker<AbstractReferencedObject> ref, LockMode lockMode, Transaction txn) {
        final boolean exclusive = lockMode == LockMode.X;
        if (ref.isWriter(txn) && !exclusive)
            throw new UnsupportedOperationException("Lock downgrade is not supported");
        txn.attemptLock(ref, lockMode);
        long nanos = 0;
        // Fast path: only a failed tryLock falls through to the blocking lock and the clock.
        if (!ref.tryLock(exclusive, txn)) {
            final long start = System.nanoTime();
            ref.lock(exclusive, txn);
            nanos = System.nanoTime() - start;
        }
        assert notDirtyOnLock(ref, lockMode, txn) : "Ref " + ref + " is dirty";
        txn.addLock(ref, lockMode);
        return nanos;
    }

    @Override
    public long lock(Locker<AbstractReferencedObject> ref, int version, LockMode lockMode, Transaction txn) {
        final boolean exclusive = lockMode == LockMode.X;
        if (ref.isWriter(txn) && !exclusive)
            throw new UnsupportedOperationException("Lock downgrade is not supported");
        txn.attemptLock(ref, lockMode);
        final long start = System.nanoTime();
        if (!ref.lock(exclusive, version, txn))
            return -1;
        final long nanos = System.nanoTime() - start;
        assert notDirtyOnLock(ref, lockMode, txn) : "Ref " + ref + " is dirty";
        txn.addLock(ref, lockMode);
        return nanos;
    }

    @Override
    public boolean tryLock(Locker<AbstractReferencedObject> ref, LockMode lockMode, Transaction txn) {
        // Only a shared request by the current writer counts as a downgrade here. No attemptLock
        // is recorded, because this path never blocks.
        if (ref.isWriter(txn) && (lockMode == LockMode.S))
            throw new UnsupportedOperationException("Lock downgrade is not supported");
        final boolean res = ref.tryLock(lockMode == LockMode.X, txn);
        assert !res || notDirtyOnLock(ref, lockMode, txn) : "Ref " + ref + " is dirty";
        if (res)
            txn.addLock(ref, lockMode);
        return res;
    }

    /**
     * Hook used only inside assertions; subclasses may widen the check using lockMode and txn,
     * which this version ignores.
     */
    protected boolean notDirtyOnLock(Locker<AbstractReferencedObject> ref, LockMode lockMode, Transaction txn) {
        return !ref.getObj().isDirty();
    }

    @Override
    public void unlock(Locker<AbstractReferencedObject> ref, LockMode lockMode, Transaction txn) {
        if (ref == null)
            return;
        // The dirty flag must be cleared while the lock is still held; the assertion below relies
        // on preUnlock having done so.
        preUnlock(ref, txn);
        txn.removeLock(ref, lockMode);
        assert !ref.getObj().isDirty();
        ref.unlock(lockMode == LockMode.X, txn);
    }

    @Override
    public Locker<AbstractReferencedObject> getParent(Locker<AbstractReferencedObject> ref) throws IKnowWhatImDoing {
        return DbStore.getParent1(ref.getObj());
    }

    @Override
    public void setParent(Locker<AbstractReferencedObject> ref, Locker<AbstractReferencedObject> parentRef) {
        DbStore.setParent1(ref.getObj(), parentRef);
    }

    @Override
    public boolean casParent(Locker<AbstractReferencedObject> ref, Locker<AbstractReferencedObject> oldParentRef, Locker<AbstractReferencedObject> newParentRef) {
        return DbStore.casParent1(ref.getObj(), oldParentRef, newParentRef);
    }

    @Override
    public Locker<AbstractReferencedObject> lockParentIfNoCollision(AbstractReferencedObject child, LockMode lockMode, Transaction txn) {
        // Never blocks: returns null when the child has no parent or the parent's lock cannot be
        // taken at once.
        try {
            final Locker<AbstractReferencedObject> parentRef = DbStore.getParent1(child);
            if (parentRef == null) {
                return null;
            }

            if (!tryLock(parentRef, lockMode, txn)) {
                return null;
            }

            return parentRef;
        } catch (IKnowWhatImDoing ex) {
            throw new AssertionError();
        }
    }

    @Override
    public void downgrade(Locker<AbstractReferencedObject> ref, Transaction txn) {
        assert amHoldingX(ref, txn);
        ref.downgrade(txn);
    }

    @Override
    public int getVersion(Locker<AbstractReferencedObject> ref, Transaction txn) {
        return ref.getVersion();
    }

    @Override
    public int getVersionLocked(Locker<AbstractReferencedObject> ref, Transaction txn) {
        return ref.getVersionLocked();
    }

    @Override
    public boolean amHoldingX(Locker<AbstractReferencedObject> ref, Transaction txn) {
        return ref.isWriter(txn);
    }

    /**
     * A dirty object held without the write lock is treated as a fatal Error. Otherwise the flag
     * is cleared so the object counts as clean once the lock is released.
     */
    private void preUnlock(Locker<AbstractReferencedObject> ref, Transaction txn) {
        final AbstractReferencedObject obj = ref.getObj();
        if (obj.isDirty()) {
            if (!ref.isWriter(txn))
                throw new Error("Object is dirty but has no write lock: " + ref);
            obj.clearDirty();
        }
    }

    @Override
    public Transaction newTransaction(Object job) {
        // The non-short-circuit | evaluates both operands; a DebugTransaction is made when either
        // debug mode or USE_DEBUG_TRANSACTIONS is on.
        final Transaction txn = (Debug.isDebug() | USE_DEBUG_TRANSACTIONS) ? new DebugTransaction(job, this) : new Transaction(job);
        // The cast holds while Debug.isDebug() keeps the value it had at construction, since that
        // same condition both creates the set and selects DebugTransaction.
        if (activeTransactions != null)
            activeTransactions.add((DebugTransaction) txn);
        return txn;
    }

    @Override
    public void closeTransaction(Transaction txn) {
        txn.close();
        // Removal comes after close, so the detector can still see the transaction while it is
        // closing.
        if (activeTransactions != null)
            activeTransactions.remove((DebugTransaction) txn);
    }

    public Set<DebugTransaction> getActiveTransactions() {
        return activeTransactions;
    }
}
