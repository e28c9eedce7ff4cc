package co.paralleluniverse.db.store.memory;

import co.paralleluniverse.common.util.Objects;
import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.LockMode;

/**
 * The owner of a job's locks in the in-memory store. The lock hooks are empty here;
 * DebugTransaction records the locks through them.
 */
public class Transaction {
    private final Object job;

    public Transaction(Object job) {
        this.job = job;
    }

    /**
     * Called before the lock is taken.
     */
    void attemptLock(Locker<AbstractReferencedObject> ref, LockMode lockMode) {
    }

    /**
     * Called once the lock is held.
     */
    void addLock(Locker<AbstractReferencedObject> ref, LockMode lockMode) {
    }

    void removeLock(Locker<AbstractReferencedObject> ref, LockMode lockMode) {
    }

    void close() {
    }

    @Override
    public String toString() {
        // the job's own toString prints this transaction, so only its id is shown
        return "Transaction@" + Objects.systemObjectId(this) + "{job: " + (job == null ? null : job.getClass().getSimpleName() + '@' + Objects.systemObjectId(job)) + '}';
    }
}
