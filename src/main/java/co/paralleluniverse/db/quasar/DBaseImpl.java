/*
 * Wraps a tree as a DBase and keeps three pieces of per-thread state in ThreadLocals: an async
 * flag, a list of transaction listeners and one migration watch. Operations hand back a Sync for
 * their job, and perhapsJoin decides from the current transaction and the async flag whether to
 * wait on it now. joinSync(job) waits and then checks the migration watch against the job's
 * migrated refs. setCurrentBlock records the current transaction and notifies this thread's
 * listeners of its begin or end.
 */
package co.paralleluniverse.db.quasar;

import co.paralleluniverse.common.monitoring.FlightRecorder;
import co.paralleluniverse.common.util.Pair;
import co.paralleluniverse.db.tree.AbstractDBase;
import co.paralleluniverse.db.tree.ConcurrentScheduler;
import co.paralleluniverse.db.tree.DbStore;
import co.paralleluniverse.db.tree.DbToken;
import co.paralleluniverse.db.tree.ForkJoinScheduler;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Tree;
import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.spacebase.quasar.QuasarSync;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DBaseImpl<R, T> extends AbstractDBase<R, T> implements DBase<T> {
    /**
     * Per-thread flag; a thread that never set it reads as synchronous in isAsync.
     */
    private final ThreadLocal<Boolean> async = new ThreadLocal<Boolean>();
    /**
     * Created lazily on the first addTXNListener, so each thread has its own list and only sees
     * its own listeners.
     */
    private final ThreadLocal<List<TXNListener<T>>> txnListeners = new ThreadLocal<List<TXNListener<T>>>();
    /**
     * Holds at most one watched token with its listener per thread.
     */
    final ThreadLocal<Pair<DbToken, MigrationListener>> migrationWatch = new ThreadLocal<Pair<DbToken, MigrationListener>>();

    public DBaseImpl(Tree<R, T> tree) {
        super(tree);
    }

    protected ForkJoinScheduler<R, ?> getScheduler() {
        // The cast throws ClassCastException if the tree was built with a scheduler of another
        // type.
        return (ForkJoinScheduler<R, ?>) tree.getScheduler();
    }

    protected FlightRecorder getFlightRecorder() {
        return getScheduler().getFlightRecorder();
    }

    @Override
    public boolean isCurrentStrandAsynchronous() {
        return isAsync();
    }

    @Override
    public void setCurrentStrandAsynchronous(boolean value) {
        if (getScheduler() instanceof ForkJoinScheduler) // otherwise not relevant
            async.set(value);
    }

    protected void verifyNotInBlock() {
        if (getScheduler().isInTransaction())
            throw new IllegalStateException("This method may not be called inside a database trnsaction block");
    }

    protected QuasarSync sync() {
        return new QuasarSync();
    }

    protected Sync sync(Scheduler.Job job) {
        // A null job has nothing to wait for, so the already-finished Sync.DONE is returned.
        if (job == null)
            return Sync.DONE;
        return (Sync) job.getSyncer();
    }

    protected boolean isAsync() {
        final Boolean value = async.get();
        return value != null && value;
    }

    protected void joinSync(Scheduler.Job<R> job) throws SuspendExecution {
        // Joins first, so the migration check reads the job's migrated refs only after the job has
        // finished.
        joinSync(sync(job));
        checkMigration(job);
    }

    protected void joinSync(Sync sync) throws SuspendExecution {
        try {
            sync.join();
        } catch (InterruptedException ex) {
            // The interrupt is rethrown unchecked, so callers need only declare SuspendExecution.
            throw new RuntimeException(ex);
        }
    }

    protected Sync perhapsJoin(Scheduler.Job<R> job) throws SuspendExecution {
        return perhapsJoin(sync(job));
    }

    protected Sync perhapsJoin(Sync sync) throws SuspendExecution {
        // Inside a transaction, or in async mode, the Sync is returned unjoined for the caller to
        // wait on later. Otherwise this call blocks and returns DONE, so callers can treat both
        // results the same way.
        if (getScheduler().getCurrentTransactionState() != null)
            return sync;
        if (isAsync())
            return sync;
        joinSync(sync);
        return Sync.DONE;
    }

    protected void setCurrentBlock(TXN<T> txn) {
        // A null txn clears the current transaction and fires end() on each listener. A non-null
        // txn fires begin(txn) instead.
        super.setCurrentTransaction(txn != null ? txn.getJob() : null);
        List<TXNListener<T>> listeners = txnListeners.get();
        if (listeners != null) {
            if (txn != null) {
                for (TXNListener<T> l : listeners)
                    l.begin(txn);
            } else {
                for (TXNListener<T> l : listeners)
                    l.end();
            }
        }
    }

    @Override
    public void addTXNListener(TXNListener<T> listener) {
        List<TXNListener<T>> listeners = txnListeners.get();
        if (listeners == null) {
            listeners = new ArrayList<TXNListener<T>>();
            txnListeners.set(listeners);
        }
        listeners.add(listener);
    }

    @Override
    public void removeTXNListener(TXNListener<T> listener) {
        List<TXNListener<T>> listeners = txnListeners.get();
        // A thread that never added a listener has no list, so there is nothing to remove.
        if (listeners != null)
            listeners.remove(listener);
    }

    @Override
    public String getName() {
        return tree.getName();
    }

    public Collection<Object> createCollection() {
        return getScheduler().createCollection();
    }

    public int getQueueLength() {
        return tree.getQueueLength();
    }

    public void unregisterMBeans() {
        tree.unregisterMBeans();
    }

    public void prettyPrint(PrintStream out) {
        tree.prettyPrint(out);
    }

    // --------------------------------------------------------------------------------------------
    // Operation waiting
    // --------------------------------------------------------------------------------------------
    @Override
    public void joinAllPendingOperations() throws InterruptedException, SuspendExecution {
        ((ConcurrentScheduler) tree.getScheduler()).getPendingJobsTracker().joinAllPendingOperations();
    }

    @Override
    public void setMigrationWatchOn(DbToken token, MigrationListener listener) {
        if (token == null)
            migrationWatch.set(null);
        else {
            // Only one token can be watched per thread. Setting the same token again replaces its
            // listener, and a different token throws until the watch is cleared with null.
            if (migrationWatch.get() != null && !migrationWatch.get().getFirst().equals(token))
                throw new IllegalStateException("Migration watch already set.");
            migrationWatch.set(new Pair(token, listener));
        }
    }

    protected void checkMigration(Scheduler.Job<R> job) throws SuspendExecution {
        if (job == null)
            return;
        final Pair<DbToken, MigrationListener> entry = migrationWatch.get();
        if (entry != null) {
            Collection<?> migrated = job.getMigratedRefs();
            // The listener fires only if the job reports migrated refs and they include the data
            // ref of the watched token. A null collection means no notification.
            if (migrated != null && migrated.contains(getDataRef(entry.getFirst())))
                entry.getSecond().elementMigrated(entry.getFirst());
        }
    }

    @Override
    public void shutdown() {
        // Shutting down only unregisters the tree's MBeans.
        tree.unregisterMBeans();
    }

    @Override
    public DbStore getStore() {
        return tree.getStore();
    }
}
