/*
 * Runs tree-database transactions as jobs that are split into tasks; each task locks one node or
 * data item, runs an operation on it and schedules work on its children. A Job opens a store
 * transaction, runs the operation's init, and hands a ConcurrentSchedulerTask holding an
 * OpDescriptor for the starting ref to its TaskExecutor. Each task's cont takes locks (optimistic
 * version reads, provisional P locks, right-link siblings) and then runs the operation.
 * handleTasks then couples child locks, defers them through executor lock counters, or continues
 * optimistically, and submits the child descriptors. A version mismatch throws the shared Retry
 * error, which restarts the descend from the root. done runs the completion callback, closes the
 * transaction and lowers the pending count.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.util.Bits;
import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.common.util.Exceptions;
import co.paralleluniverse.common.util.Objects;
import co.paralleluniverse.common.util.Pair;
import co.paralleluniverse.concurrent.forkjoin.ParkableForkJoinTask;
import co.paralleluniverse.db.tree.monitoring.PerformanceMonitor;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The create methods build the job kinds below. execute only registers a job as pending.
 * Subclasses supply awaitIdle and awaitDone. While user operation code runs, the job is bound to
 * the running thread through currentJob, which isHeldXByCurrentTransaction, runOrAppenJob and
 * getCurrentTransactionState read.
 */
public abstract class ConcurrentScheduler<R, Txn> extends Scheduler<R> {

    // configuration
    protected final boolean DEFERRED_LOCKING;
    /**
     * Optimistic locking is on only when the builder asks for it and the store reports it possible
     * (see the constructor). Each task copies this flag, DEFERRED_LOCKING and
     * PROPAGATE_DURING_DESCEND into its own mode byte, so a task keeps the settings it was created
     * with.
     */
    final boolean OPTIMISTIC_LOCKING;
    final boolean PROPAGATE_DURING_DESCEND;
    /**
     * The number of retries a descend makes in optimistic mode before retryOperation falls back to
     * the job's own lock mode. It is stored as a byte, so the constructor's cast narrows the
     * builder's int value.
     */
    final byte RETRY_LIMIT;
    /**
     * Level threshold for optimistic traversal. getRootOptimistic refuses a root at or below this
     * level. attemptContinueOptimistic stops being optimistic at nodes up to one level above it,
     * so the last optimistic node's children are always locked for real.
     */
    final int OPTIMISTIC_LOCKING_HEIGHT;

    // monitor
    private final PerformanceMonitor monitor;

    // state
    private final ThreadLocal<Job<R, Txn>> currentJob = new ThreadLocal<Job<R, Txn>>();
    private final PendingJobsTracker pendingJobsTracker;

    // execution points
    private static final int EP_BEFORE_LOCK = 5;
    /**
     * Execution-point labels passed to TaskAux. prepareCont and finalizeLock compare them by
     * range, so their order matters. The first three mark the initial locking of a node: before
     * its lock, after its lock, and after its siblings' locks. The three from 100 up mark the same
     * steps when a provisional or optimistic lock is finalized.
     */
    private static final int EP_AFTER_LOCK = 6;
    private static final int EP_AFTER_LOCK_SIBLINGS = 7;
    private static final int EP_BEFORE_FINALIZE_LOCK = 100;
    private static final int EP_AFTER_FINALIZE_LOCK = 101;
    private static final int EP_AFTER_FINALIZE_LOCK_SIBLINGS = 102;

    public ConcurrentScheduler(DbStore<R, Txn> store, DbBuilder builder) {
        super(store, builder);
        this.DEFERRED_LOCKING = builder.isDeferredLocking();
        this.PROPAGATE_DURING_DESCEND = builder.isPropagateDuringDescend();
        // A store that cannot support optimistic locking overrides the builder setting here. As a
        // result, DescendJob.run switches a root descend to O only when the store allows it.
        this.OPTIMISTIC_LOCKING = builder.isOptimisticLocking() && store.optimisticLockingPossible();
        this.OPTIMISTIC_LOCKING_HEIGHT = builder.getOptimisticLockingHeight();
        // Retry limits above the byte range wrap when cast, so only values up to 127 keep their
        // meaning.
        this.RETRY_LIMIT = (byte) builder.getOptimisticLockingRetryLimit();
        this.monitor = builder.getPerfMonitor();
        this.pendingJobsTracker = new PendingJobsTracker();
    }

    public abstract void awaitIdle() throws InterruptedException;

    public abstract void awaitDone(long timeoutInMS) throws InterruptedException;

    @Override
    public DbStore<R, Txn> getStore() {
        return (DbStore<R, Txn>) super.getStore();
    }

    public PendingJobsTracker getPendingJobsTracker() {
        return pendingJobsTracker;
    }

    protected static abstract class TaskAux {
        public abstract boolean reachedExecutionPoint(int label);

        public abstract void resetExecutionPoint(int label);

        public abstract int getExecutionPoint();

        public abstract void spinAwait(int counter);

        public abstract long getSpinTime();

        public abstract long getSpinCycles();
    }

    @Override
    public <T> Scheduler.Job<R> createDescendJob(Syncer syncer, LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op) {
        return new DescendJob<R, Txn>(syncer, this, lockMode, op, keepTransactionOpen);
    }

    @Override
    public <T> Scheduler.Job<R> createClimbJob(Syncer syncer, R dataRef, ClimbOperation<R, T> climbOp, LockMode lockMode) {
        return new ClimbJob<R, Txn>(syncer, this, dataRef, climbOp, lockMode);
    }

    @Override
    public <T, R2, T2> Scheduler.Job<R> createJoinJob(Syncer syncer, JoinOperation<R, T, R2, T2> op, LockMode lockMode, Scheduler<R2> other) {
        // The other scheduler must be a ConcurrentScheduler with the same transaction type.
        // JoinJob's constructor also asks isCompatibleJoinScheduler and throws
        // IllegalArgumentException when it refuses.
        return new JoinJob<R, R2, Txn>(syncer, this, op, lockMode, (ConcurrentScheduler<R2, Txn>) other);
    }

    @Override
    public <T> Scheduler.Job<R> createElementJob(Syncer syncer, R dataRef, Operation<R, T> op, LockMode lockMode) {
        return new ElementJob<R, Txn>(syncer, this, dataRef, op, lockMode);
    }

    public PerformanceMonitor getMonitor() {
        return monitor;
    }

    /**
     * Passing null removes the thread-local entry instead of storing null, so the thread keeps no
     * reference to a finished job. runOpInit, cont1, ClimbJob.run1 and done each bind the job
     * before calling operation code and clear it in a finally block.
     */
    public void setCurrentTransaction(Job<R, Txn> job) {
        if (job != null)
            currentJob.set(job);
        else
            currentJob.remove();
    }

    public Job<R, Txn> getCurrentTransaction() {
        return currentJob.get();
    }

    /**
     * Whether the job running on this thread holds ref X.
     */
    public boolean isHeldXByCurrentTransaction(R ref) {
        // True only when a job is bound to this thread and the store reports that the job's
        // transaction holds ref in X. With no job bound the result is false rather than an error.
        final Job<R, Txn> job = getCurrentTransaction();
        return job != null && job.store.amHoldingX(ref, job.txn);
    }

    @Override
    public Scheduler.Job.State getCurrentTransactionState() {
        final Job<R, Txn> job = getCurrentTransaction();
        return job != null ? job.getState() : null;
    }

    @Override
    public Scheduler.Job<R> runOrAppenJob(Scheduler.Job<R> job) {
        // While a job runs on this thread, a newly requested job is attached as its child instead
        // of being started, and the same job object is returned. Only a thread with no current job
        // passes the job on to the superclass.
        final Job<R, Txn> current = getCurrentTransaction();
        if (current != null) {
            current.addChild(job);
            return job;
        }
        return super.runOrAppenJob(job);
    }

    @Override
    public void execute(Scheduler.Job<R> job) {
        record(1, "ConcurrentScheduler", "execute", "submitting job %s", job);
        // Only registers the job as pending with the monitor and the tracker. The unchecked cast
        // requires every job passed here to be one of this class's Job subclasses.
        start((Job<R, Txn>) job);
    }

    private void start(Job<R, Txn> job) {
        // A DescendJob resubmitted after descendAgain is skipped. Its earlier closeTransaction did
        // not call done(this), so it is still counted as pending, and counting it again would
        // leave the count one too high.
        if (job.shouldDescendAgain())
            return;
        // The monitor counts propagate jobs separately from user jobs. done passes the same
        // instanceof flag, so the two counts rise and fall in step.
        monitor.addPendingJob(job instanceof PropagateJob);
        if (pendingJobsTracker != null)
            pendingJobsTracker.start(job);
    }

    private void done(Job<R, Txn> job) {
        monitor.removePendingJob(job instanceof PropagateJob);
        if (pendingJobsTracker != null)
            pendingJobsTracker.done(job);
    }

    public long numPending() {
        if (pendingJobsTracker != null)
            return pendingJobsTracker.numPending();
        return 0;
    }

    /**
     * Execution back end used by tasks. It runs a starting task, accepts the descriptors a task
     * submits, decides when an optimistic parent must stop being optimistic, and owns the lock
     * counters. Deferred locking raises a counter for a parent's scheduled children, and each
     * child lowers it again through decrementParentLock.
     */
    protected static interface TaskExecutor<R, Txn> {
        public void run(ConcurrentSchedulerTask<R, Txn> startingTask);

        public boolean shouldTurnOToS(Operation<R, ?> op, R ref);

        public void submitTasks(ConcurrentSchedulerTask<R, Txn> task, Collection<? extends OpDescriptor<R>> ods);

        public TaskAux createTaskAux();

        public boolean isDone();

        public void internalJoin();

        public boolean internalJoin(long timeout, TimeUnit unit);

        public <Ref> Object makeLockCounter(Ref ref, LockMode initialLock, Txn txn);

        public <Ref> int addLockCounter(Object lockCounter, Ref ref, LockMode initialLock, Txn txn, int count);

        public <Ref> void decrementParentLock(ConcurrentSchedulerTask<Ref, Txn> task, OpDescriptor<Ref> od, DbStore<Ref, Txn> store);

        public <R2> void decrementParentLock(JoinTask<R, R2, Txn> task, OpDescriptor<R> od, OpDescriptor<R2> otherOd, DbStore<R, Txn> store);

        public Collection<R> getMigratedRefs();
    }

    /**
     * One transaction driven by tasks. state runs CREATED, RUNNING, FINISHING, DONE. isDone and
     * join go through the initial executor, which must be set first.
     */
    protected abstract static class Job<R, Txn> extends co.paralleluniverse.db.tree.Scheduler.Job<R> {
        /**
         * Written only by run (RUNNING) and done (FINISHING, then DONE). unlockData(Object) reads
         * it and permits releasing a kept descriptor only while the job is FINISHING.
         */
        State state;
        final ConcurrentScheduler<R, Txn> scheduler;
        final DbStore<R, Txn> store;
        final Txn txn;
        R startingRef;
        Operation<R, ?> op;
        LockMode lockMode;
        /**
         * Holds only the first exception. setException uses compareAndSet from null, so later
         * failures from other tasks of the same job are dropped, and postJoin rethrows the first
         * one.
         */
        private final AtomicReference<Throwable> exception = new AtomicReference<Throwable>(null);
        long startTimeNanos;
        final PerformanceMonitor monitor;
        private TaskExecutor<R, Txn> initialExecutor;

        public Job(Syncer syncer, ConcurrentScheduler<R, Txn> scheduler, R startingRef, LockMode rootLockMode, Operation<R, ?> op) {
            super(syncer);
            this.scheduler = scheduler;
            this.store = scheduler.getStore();
            // The transaction is opened when the job is constructed, before it runs, and the
            // monitor counts it then. closeTransaction, reached from done, closes it again.
            this.txn = store.newTransaction(this);
            this.startingRef = startingRef;
            this.op = op;
            this.lockMode = rootLockMode;
            this.state = State.CREATED;
            this.monitor = scheduler.getMonitor();
            monitor.addTransaction();
        }

        @Override
        public State getState() {
            return state;
        }

        public void setInitialExecutor(TaskExecutor<R, Txn> initialExecutor) {
            // An executor may be set once, cleared with null, or set again to the same instance.
            // DescendJob.descendAgain clears it so that the next run can attach a new one.
            assert this.initialExecutor == null || initialExecutor == null || this.initialExecutor == initialExecutor;
            this.initialExecutor = initialExecutor;
        }

        public TaskExecutor<R, Txn> getInitialExecutor() {
            return initialExecutor;
        }

        @Override
        public boolean isDone() {
            return initialExecutor.isDone();
        }

        @Override
        public void join() {
            initialExecutor.internalJoin();
        }

        @Override
        public boolean join(long timeout, TimeUnit unit) {
            return initialExecutor.internalJoin(timeout, unit);
        }

        @Override
        public ConcurrentScheduler<R, Txn> getScheduler() {
            return scheduler;
        }

        @Override
        public DbStore<R, Txn> getStore() {
            return store;
        }

        public Operation<R, ?> getOp() {
            return op;
        }

        @Override
        public Object getResult() {
            return op.getResult(null);
        }

        public Txn getTxn() {
            return txn;
        }

        protected ConcurrentSchedulerTask<R, Txn> createTask() {
            // Each task gets the current initial executor. DescendJob clears the executor in
            // descendAgain, so tasks created before that keep the old one.
            return new ConcurrentSchedulerTask<R, Txn>(this, initialExecutor);
        }

        protected void monitorJob() {
        }

        protected void setStartTime() {
            // Only the first call records the time. A DescendJob that runs again after
            // descendAgain therefore reports the time measured from its first start.
            if (startTimeNanos == 0)
                startTimeNanos = monitor.nanoTime();
        }

        /**
         * Binds the job and its transaction to this thread only while the operation's init runs. A
         * false result finishes the job at once through done, and so does a UserException, whose
         * cause is recorded as the job's exception. Either way this returns false, which tells run
         * not to start a descend.
         */
        protected boolean runOpInit(ConcurrentSchedulerTask<R, Txn> task) {
            assert txn != null;
            getScheduler().setCurrentTransaction(this);
            store.setCurrentTransaction(txn);
            try {
                boolean res;
                try {
                    res = op.init(task);
                    task.record(1, "ConcurrentScheduler.Job", "runOpInit", "init op %s returned %s", op, res);
                } catch (UserException e) {
                    setException(task, e.getCause());
                    res = false;
                }
                if (res)
                    return true;

                // done binds and clears the current job itself. The finally block below clears it
                // again and also clears the store's transaction binding.
                done();
                return false;

            } finally {
                getScheduler().setCurrentTransaction(null);
                store.setCurrentTransaction(null);
            }
        }

        /**
         * A null ref makes the descriptor a root descriptor, because the constructor sets the root
         * flag when ref is null, so prepareCont will find and lock the root. A non-null ref is
         * marked as already locked by the caller.
         */
        public void run(R ref, LockMode lockMode) {

            final ConcurrentSchedulerTask<R, Txn> task = createTask();

            if (!runOpInit(task))
                return;

            final OpDescriptor<R> od = new OpDescriptor<R>(this, op, ref, lockMode, ref != null, (byte) 0);

            task.record(1, "ConcurrentScheduler.Job", "run", "starting descend %s op: %s, txn: %s", this, op, getTxn());
            // The descriptor is queued on the task first, and only then is the task handed to the
            // initial executor, which must already be set.
            task.submitTasks(Collections.singleton(od));
            run(task);
        }

        protected void run1() {
            run(startingRef, lockMode);
        }

        @Override
        public void run() {
            // The job is marked RUNNING before run1, so a done called from inside run1 can still
            // move it on to FINISHING and DONE.
            state = State.RUNNING;
            setStartTime();
            run1();
        }

        /**
         * Does nothing once the job is DONE. FINISHING is set before the operation's done
         * callback, so that callback may release items it kept with dontUnlockData through
         * unlockData(Object), which requires that state. A throwing callback still reaches the
         * finally block. That block marks the job DONE, clears the thread binding, closes the
         * transaction, and then updates the monitor and runs the superclass done even if closing
         * throws.
         */
        @Override
        public void done() {
            if (state == State.DONE)
                return;

            state = State.FINISHING;

            getScheduler().setCurrentTransaction(this);
            final ConcurrentSchedulerTask<R, Txn> task = createTask();
            task.record(1, "ConcurrentScheduler.Job", "done", "job %s finishing.", this);
            try {
                // Jobs created without an operation skip the callback. These are PropagateJob and
                // a ClimbJob that never turned into a descend.
                if (op != null) {
                    if (hasException())
                        op.doneExceptionally(task, getException());
                    else
                        op.done(task);
                }
            } catch (UserException e) {
                // The callback's own UserException is recorded with no task to log to. The return
                // below still runs the finally block, so the job is completed and closed as usual.
                setException(null, e.getCause());
                return;
            } catch (Exception e) {
                task.record(1, "ConcurrentScheduler.Job", "done", "%s Exception: %s %s", this, e, e.getStackTrace());
                throw e;
            } finally {
                // A hook that is empty in this class. It runs before the state becomes DONE.
                task.clearUnlockedData();
                state = State.DONE;
                getScheduler().setCurrentTransaction(null);
                // Closing sits in its own try block, so monitorJob and the superclass done run
                // even when the store fails to close the transaction.
                try {
                    closeTransaction();
                } finally {
                    monitorJob();
                    super.done();
                }
            }
        }

        @Override
        public void postJoin() {
            checkException();
        }

        @Override
        public Collection<R> getMigratedRefs() {
            return initialExecutor.getMigratedRefs();
        }

        @Override
        public <T> void descendAgain(LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op) {
            throw new UnsupportedOperationException();
        }

        public boolean isKeepTransactionOpen() {
            return false;
        }

        protected void run(ConcurrentSchedulerTask<R, Txn> startingTask) {
            // Hands the prepared task to the initial executor, which drives it and every task it
            // submits.
            this.initialExecutor.run(startingTask);
        }

        void setBifurcation(ConcurrentSchedulerTask<R, Txn> task) {
            final ConcurrentSchedulerTask<R, Txn>.TaskData<R> td = task.taskData;
            // Records in the monitor the level and lock mode of the node where the descend split
            // into several children or reached a data child.
            monitor.addDescendXBifurcationLevel(((Node<R, ?>) td.getObj()).getLevel(), td.currentLockMode);
        }

        /**
         * Returns true only for the call that stored the first exception. A null task skips the
         * log record.
         */
        public boolean setException(ConcurrentSchedulerTask<R, Txn> task, Throwable exception) {
            final boolean res = this.exception.compareAndSet(null, exception);
            if (task != null)
                task.record(1, "ConcurrentScheduler.Job", "setException", "got an exception: %s, stack: %s", exception, Arrays.toString(exception.getStackTrace()));
            return res;
        }

        public boolean hasException() {
            return exception.get() != null;
        }

        public Throwable getException() {
            return exception.get();
        }

        protected void checkException() {
            Throwable t = getException();
            if (t != null)
                Exceptions.rethrow(t);
        }

        /**
         * Closes the store transaction and then lowers the scheduler's pending count. DescendJob
         * overrides this to keep the transaction open across descendAgain.
         */
        void closeTransaction() {
            this.getStore().closeTransaction(this.txn);
            this.getScheduler().done(this);
        }

        @Override
        public String toString() {
            String str = "Job@" + Integer.toHexString(System.identityHashCode(this)) + "{txn: " + txn + ", op: " + op + ", sync: " + syncer + '}';

            final Collection<co.paralleluniverse.db.tree.Scheduler.Job> children = getChildren();
            if (children == null || children.isEmpty())
                return str;
            final StringBuilder sb = new StringBuilder(str);
            for (co.paralleluniverse.db.tree.Scheduler.Job child : children)
                sb.append(" + ").append(child.toString());
            return sb.toString();
        }
    }

    /**
     * A descend from the root that can be continued. With keepTransactionOpen, the node where the
     * descend first bifurcates stays locked, and descendAgain restarts a new operation from that
     * node in the same transaction.
     */
    protected static class DescendJob<R, Txn> extends Job<R, Txn> {
        private final Operation<R, ?> initiatingOp;
        private boolean keepTransactionOpen;
        private LockMode bifurcationLockMode;
        private R bifurcationRef;
        private volatile byte sync;
        /**
         * Set by descendAgain when a bifurcation node was kept, and cleared by done.
         * scheduler.start and closeTransaction read it. volatile makes the latest write visible to
         * whichever thread reads it.
         */
        private volatile boolean shouldDescendAgain;

        public <T> DescendJob(Syncer syncer, ConcurrentScheduler<R, Txn> scheduler, LockMode rootLockMode, Operation<R, ?> op, boolean keepTransactionOpen) {
            super(syncer, scheduler, null, rootLockMode, op);
            this.initiatingOp = op;
            this.keepTransactionOpen = keepTransactionOpen;
        }

        @Override
        public boolean isKeepTransactionOpen() {
            return keepTransactionOpen;
        }

        @Override
        protected void monitorJob() {
            monitor.addDescend(initiatingOp, monitor.nanoTime() - startTimeNanos);
        }

        @Override
        void closeTransaction() {
            // While a second descent is pending, the transaction stays open so the kept node's
            // lock survives; a recorded exception forces the close. descendAgain may run inside
            // done, for example from the operation's done callback, which runs before the finally
            // block that calls this. In that case the flag is set here, nothing is closed, and the
            // job is not yet counted as finished.
            if (!this.shouldDescendAgain() || hasException())
                super.closeTransaction();
        }

        @Override
        public void run(R ref, LockMode lockMode) {
            // Only a descend from the root (ref == null) with S or P is turned optimistic. X
            // descends and descends from a given node lock pessimistically. The monitor counts
            // each such switch.
            if (getScheduler().OPTIMISTIC_LOCKING && ref == null && (lockMode == LockMode.S || lockMode == LockMode.P)) {
                monitor.addOptimisticLockingTransaction();
                lockMode = LockMode.O;
            }

            // Cleared on every run so that each descent records its own bifurcation.
            // setBifurcation asserts that none is set yet.
            this.bifurcationRef = null;
            this.bifurcationLockMode = null;
            super.run(ref, lockMode);
        }

        /**
         * Reconfigures this job to run op from the node kept at the last bifurcation, in that
         * node's lock mode. Only when a node was kept does it mark the job to descend again and
         * detach the initial executor so a new one can be attached. Without a kept node,
         * startingRef and lockMode become null and the flag stays false.
         */
        @Override
        public <T> void descendAgain(LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op) {
            syncer.reset();
            final byte _sync = sync;
            this.op = op;
            this.keepTransactionOpen = keepTransactionOpen;
            startingRef = bifurcationRef;
            this.lockMode = bifurcationLockMode;
            final R ref = bifurcationRef;
            if (ref != null) {
                // The caller must ask for the mode the kept node is locked in, which
                // setBifurcation asserts is X or S.
                assert bifurcationLockMode == lockMode;
                this.shouldDescendAgain = true;
                setInitialExecutor(null);
            }
        }

        @Override
        public boolean shouldDescendAgain() {
            return shouldDescendAgain;
        }

        @Override
        public void done() {
            // Clearing the flag first lets the closeTransaction call inside super.done close the
            // transaction. The exception is when descendAgain sets the flag again while the done
            // callback runs.
            this.shouldDescendAgain = false;
            super.done();
        }

        /**
         * Besides the monitor record, this marks the task data as bifurcated, so child descriptors
         * inherit the flag. With keepTransactionOpen it also adds one to the node's lock count for
         * the later descent and remembers the node and its mode for descendAgain. It then releases
         * the sibling locks, so only the node itself stays held.
         */
        @Override
        void setBifurcation(ConcurrentSchedulerTask<R, Txn> task) {
            super.setBifurcation(task);

            assert bifurcationRef == null;
            final ConcurrentSchedulerTask<R, Txn>.TaskData<R> td = task.taskData;
            td.setBifurated();
            if (keepTransactionOpen) {
                task.record(1, "ConcurrentScheduler.DescendJob", "setBifurcation", "bifurcating on node %s", td.getRef());
                task.executor.addLockCounter(td.makeOrGetLockCounter(), td.ref, td.currentLockMode, this.txn, 1);

                bifurcationRef = td.getRef();
                bifurcationLockMode = td.currentLockMode;
                sync++;
                Node<R, ?> node = (Node<R, ?>) td.getObj();
                task.unlockSiblings(getStore(), node, bifurcationLockMode);
                assert bifurcationLockMode == LockMode.X | bifurcationLockMode == LockMode.S;
            }
        }

        /**
         * This runs when the call records the first exception and a bifurcation node was kept. The
         * kept node's lock is released here, since no second descent will follow, and
         * closeTransaction then closes the transaction because hasException is true.
         */
        @Override
        public boolean setException(ConcurrentSchedulerTask<R, Txn> task, Throwable exception) {
            boolean res;
            if ((res = super.setException(task, exception))) {
                if (bifurcationRef != null) {
                    getStore().unlock(bifurcationRef, bifurcationLockMode, txn);
                }
            }
            return res;
        }
    }

    /**
     * Starts at a data item and climbs toward the root under X locks for as long as the climb
     * operation asks, then descends from the node where it stopped. If the climb gives up, the job
     * becomes an ordinary descend from the root using the climb operation's descend operation.
     */
    protected static class ClimbJob<R, Txn> extends Job<R, Txn> {
        final R climbDataRef;
        final ClimbOperation<R, ?> climbOp;
        /**
         * True only while climb runs. While it is set, the task built by createTask asserts that
         * nothing is scheduled and drops propagate requests.
         */
        private boolean nowClimbing = false;

        public <T> ClimbJob(Syncer syncer, ConcurrentScheduler<R, Txn> scheduler, R climbDataRef, ClimbOperation<R, T> climbOp, LockMode rootLockMode) {
            super(syncer, scheduler, null, rootLockMode, null);
            this.climbDataRef = climbDataRef;
            this.climbOp = climbOp;
        }

        @Override
        protected void monitorJob() {
            monitor.addSuccessfulClimb(monitor.nanoTime() - startTimeNanos);
        }

        @Override
        protected ConcurrentSchedulerTask<R, Txn> createTask() {
            return new ConcurrentSchedulerTask<R, Txn>(this, getInitialExecutor()) {
                @Override
                public <T> void schedule(Node<R, T> node, int index, LockMode lockMode, Operation<R, T> op) {
                    assert !nowClimbing;
                    super.schedule(node, index, lockMode, op);
                }

                @Override
                public <T> void schedulePropagate(Node<R, T> child) {
                    // Propagate requests made during the climb are dropped instead of being turned
                    // into PropagateJobs.
                    if (!nowClimbing)
                        super.schedulePropagate(child);
                }
            };
        }

        /**
         * On success, climb has already finished the job or started a descend from a node. On
         * failure, op is set here for the first time, and Job.run1 runs it as a root descend in
         * the job's root lock mode, because startingRef is null.
         */
        @Override
        public void run1() {
            getScheduler().setCurrentTransaction(this);
            try {
                final ConcurrentSchedulerTask<R, Txn> task = createTask();
                final boolean res = climb(task, climbDataRef, climbOp);
                if (!res) { // climb failed? change this operation into a descend
                    op = climbOp.getDescendOperation();
                    super.run1();
                }
            } finally {
                getScheduler().setCurrentTransaction(null);
            }
        }

        /**
         * Returns true when the job finished or a descend from a node was started, and false when
         * the climb gave up. Every false path releases the locks it took: the path at the
         * collision retries does so itself, and the paths inside the try block do so through its
         * finally block.
         */
        private <T> boolean climb(ConcurrentSchedulerTask<R, Txn> task, R dataRef, ClimbOperation<R, T> op) {
            task.record(1, "ConcurrentScheduler", "climb", "climbing from %s. op: %s", dataRef, op);

            // Every climb step takes X locks: on the data, on its node and on each parent it moves
            // into.
            final LockMode climbLockMode = LockMode.X;
            nowClimbing = true;
            final long startTime = monitor.nanoTime();
            task.reachedExecutionPoint(EP_BEFORE_LOCK); // no locks
            int iter = 0;
            for (;;) { // retry
                monitor.addClimbAttempt();
                // The data is locked without siblings because isData is true, so only the item
                // itself is held here.
                task.lock(dataRef, climbLockMode, true);
                final Data<R, T> data = (Data<R, T>) getStore().get(dataRef, txn);
                // A missing or deleted item leaves nothing to climb. The job is finished and true
                // is returned, so run1 does not fall back to a descend.
                if (data == null || data.isDeleted()) {
                    nowClimbing = false;
                    task.record(1, "ConcurrentScheduler", "climb", "No data or deleted %s", data);
                    task.unlock(dataRef, LockMode.X, true);
                    done();
                    return true;
                }

                // The data's node could not be confirmed: release, then spin and retry, waiting
                // longer on each pass. A node held by others all along makes the climb give up,
                // as a failed parent lock does, before the waits grow long.
                if (!task.lockParentIfNoCollision(data, climbLockMode)) {
                    task.unlock(dataRef, LockMode.X, true);
                    // Gives up on the 22nd failed attempt. The iter values 0 to 20 each lead to
                    // one spinAwait with a growing counter. The attempt made with iter 21 returns
                    // false with no locks held and reports zero levels climbed.
                    if (iter > 20) {
                        nowClimbing = false;
                        monitor.addUnsuccessfulClimb(0, monitor.nanoTime() - startTime);
                        return false;
                    }
                    task.spinAwait(iter++);
                    continue;
                }
                // lockParentIfNoCollision has confirmed that this node is the data's current
                // parent, still lists the item, and is X-locked together with its right siblings.
                R nodeRef = data.getNode();
                Node<R, T> node = (Node<R, T>) getStore().get(nodeRef, txn);

                // Any spinning done while taking the locks is reported as an S collision.
                long spinDuration = task.getSpinTime();
                if (spinDuration > 0)
                    monitor.addCollision(LockMode.S, spinDuration);

                task.reachedExecutionPoint(EP_AFTER_LOCK_SIBLINGS); // X locks held on the data and its node
                int levels = 0;
                task.record(1, "ConcurrentScheduler", "climb", "got data and node %s", nodeRef);
                // A false result from running on the data means the climb stops here. The node
                // gets beforeUnlockX, the node and its siblings are unlocked, then the data, and
                // the job finishes as a success.
                if (!op.run(task, data)) {
                    node.beforeUnlockX(task);
                    task.unlock(nodeRef, LockMode.X, false);
                    task.unlock(dataRef, LockMode.X, true);
                    task.record(1, "ConcurrentScheduler", "climb", "climb done.");
                    nowClimbing = false;
                    done();
                    return true;
                }

                Operation<R, T> descendOp = null;
                boolean unlockNode = true;
                try {
                    boolean isRoot = false;
                    // Each pass either moves one level up or runs the operation on the current
                    // node. A move up holds child and parent in X together. The child is hooked
                    // into the parent with postLockChild and gets beforeUnlockX, the parent
                    // condenses its children, and only then is the child unlocked. At most the
                    // data, the current node and its parent, each with siblings, are held at once.
                    for (;;) {
                        if (op.climb(task, node)) {
                            assert !node.isFlag((byte) 2);
                            if (node.getParent() == null)
                                isRoot = true;
                            else {
                                task.record(1, "ConcurrentScheduler", "climb", "trying to lock parent %s", node.getParent());
                                if (task.lockParentIfNoCollision(node, climbLockMode)) {
                                    R parentRef = node.getParent();
                                    assert parentRef != null;
                                    Node<R, T> parent = (Node<R, T>) getStore().get(parentRef, txn);
                                    // The parent was deleted after it was locked. It is released
                                    // here, and the finally block releases the data and the
                                    // current node.
                                    if (parent == null || parent.isDeleted()) {
                                        task.unlock(parentRef, climbLockMode, false);
                                        monitor.addUnsuccessfulClimb(levels, monitor.nanoTime() - startTime);
                                        return false;
                                    }

                                    task.postLockChild(nodeRef, parentRef, true);

                                    node.beforeUnlockX(task);
                                    parent.condenseChildren(task);

                                    task.unlock(nodeRef, LockMode.X, false);

                                    nodeRef = parentRef;
                                    node = parent;
                                    levels++;
                                    continue;
                                }
                                task.record(1, "ConcurrentScheduler", "climb", "locking parent %s failed. climb failed.", node.getParent());
                                // When the parent cannot be taken without a collision, the climb
                                // fails, except for a node that reports itself as root, which
                                // still has the operation run on it.
                                if (!node.isRoot()) {
                                    monitor.addUnsuccessfulClimb(levels, monitor.nanoTime() - startTime);
                                    return false;
                                }
                                isRoot = true;
                            }
                        }
                        task.record(1, "ConcurrentScheduler", "climb", "running op %s on %s", op, node.getRef());
                        // The returned operation, possibly null, continues downward from this
                        // node. unlockNode becomes false, so the node stays X-locked and the
                        // descend takes over that lock.
                        descendOp = op.run(task, node);
                        unlockNode = false;
                        break;
                    }
                } catch (IKnowWhatImDoing e) {
                    // go on and descend from the current node
                } finally {
                    // The data lock is released on every exit from the loop. The node lock is
                    // released too, unless the operation ran on the node.
                    nowClimbing = false;
                    task.unlock(dataRef, LockMode.X, true);
                    if (nodeRef != null && unlockNode) {
                        node.beforeUnlockX(task);
                        task.unlock(nodeRef, LockMode.X, false);
                    }
                }
                monitor.addClimbLevels(levels);

                task.record(1, "ConcurrentScheduler", "climb", "climb done. now descending from %s with op %s.", node.getRef(), descendOp);
                // The node constructor builds a non-root descriptor at the node's level, already
                // marked as locked in X. setOd loads the node into the task data with
                // currentLockMode X.
                final OpDescriptor<R> descendOd = new OpDescriptor<R>(this, descendOp, node, LockMode.X, true, (byte) 0);
                task.setOd(descendOd);
                // init decides whether the operation runs. A run schedules children into the task
                // data. handleTasks then takes the child locks or lock counts, releases the node
                // unless something still needs it, and submits the children to the executor.
                if (descendOp != null && descendOp.init(task))
                    descendOp.run(task, node);
                node.postWrite(task);
                task.handleTasks();
                run(task);
                return true;
            }
        }
    }

    /**
     * Locks one data item in the job's lock mode, runs the operation on it and unlocks it, without
     * touching any node. run1 finishes the job afterwards on every path that returns normally.
     */
    protected static class ElementJob<R, Txn> extends Job<R, Txn> {
        final R elementDataRef;

        public <T> ElementJob(Syncer syncer, ConcurrentScheduler<R, Txn> scheduler, R elementDataRef, Operation<R, T> op, LockMode lockMode) {
            super(syncer, scheduler, null, lockMode, op);
            this.elementDataRef = elementDataRef;
        }

        @Override
        public void run1() {
            getScheduler().setCurrentTransaction(this);
            try {
                final ConcurrentSchedulerTask<R, Txn> task = createTask();
                climb(task, elementDataRef);
                done();
            } finally {
                getScheduler().setCurrentTransaction(null);
            }
        }

        private <T> void climb(ConcurrentSchedulerTask<R, Txn> task, R dataRef) {
            task.lock(dataRef, lockMode, true);
            final Data<R, T> data = (Data<R, T>) getStore().get(dataRef, txn);
            // A missing or deleted item is unlocked and skipped. The operation never runs, and
            // run1 still finishes the job.
            if (data == null || data.isDeleted()) {
                task.unlock(dataRef, lockMode, true);
                return;
            }

            try {
                ((Operation<R, T>) op).run(task, data);
            } catch (UserException e) {
                // A UserException is recorded as the job's exception, and the item is still
                // unlocked below.
                this.setException(task, e.getCause());
            }

            task.unlock(dataRef, lockMode, true);
        }
    }

    /**
     * Descends two trees at once, this scheduler's tree and the other scheduler's tree, with a
     * single transaction object and one task that carries a descriptor for each side.
     */
    public static class JoinJob<R, R2, Txn> extends Job<R, Txn> {
        final DbStore<R2, Txn> otherStore;
        final Tree<R2, ?> otherTree;

        public <T, T2> JoinJob(Syncer syncer, ConcurrentScheduler<R, Txn> scheduler, JoinOperation<R, T, R2, T2> op, LockMode rootLockMode, ConcurrentScheduler<R2, Txn> otherScheduler) {
            super(syncer, scheduler, null, rootLockMode, op);
            if (!scheduler.isCompatibleJoinScheduler(otherScheduler))
                throw new IllegalArgumentException("Other SpaceBase instant is not configured in a compatible execution mode");
            this.otherStore = otherScheduler.getStore();
            this.otherTree = otherScheduler.getTree();
        }

        @Override
        protected void monitorJob() {
            monitor.addDescend(op, monitor.nanoTime() - startTimeNanos);
        }

        @Override
        public void run1() {
            final ConcurrentSchedulerTask<R, Txn> task = createTask();
            if (!runOpInit(task))
                return;

            // The other side's descriptor has a null ref, so it is a root descriptor there too,
            // and it is read in S.
            final OpDescriptor<R2> od2 = new OpDescriptor<R2>(null, null, (R2) null, LockMode.S, false, (byte) 0);
            final JoinOpDescriptor<R, R2> od = new JoinOpDescriptor<R, R2>(this, op, null, lockMode, od2);

            task.record(1, "ConcurrentScheduler.Job", "descendJoin", "starting descend join %s.", op);
            task.submitTasks(Collections.singleton(od));
            // Both root descriptors travel in one JoinOpDescriptor, and the JoinTask's prepareCont
            // locks both roots.
            run(task);
        }

        @Override
        protected JoinTask<R, R2, Txn> createTask() {
            return new JoinTask<R, R2, Txn>(this, getInitialExecutor());
        }

        public DbStore<R2, Txn> getOtherStore() {
            return otherStore;
        }
    }

    /**
     * Hidden background job that runs propagate from a child node into its parent under X locks,
     * then lets the executor handle what the parent scheduled. Two jobs for the same child ref are
     * equal and share a hash code, whatever their level or transaction. compareTo orders the jobs
     * by level.
     */
    public static class PropagateJob<R, Txn> extends Job<R, Txn> implements HiddenJob, Comparable<PropagateJob<R, Txn>> {
        final R child;
        final int level;

        public PropagateJob(Syncer syncer, ConcurrentScheduler<R, Txn> scheduler, R child, int level) {
            // The job has no operation and an X root lock mode; all its work is in run1.
            super(syncer, scheduler, null, LockMode.X, null);
            assert child != null;
            this.child = child;
            this.level = level;
        }

        @Override
        protected void monitorJob() {
            monitor.addAsyncPropagate(monitor.nanoTime() - startTimeNanos);
        }

        @Override
        public void run1() {

            ConcurrentSchedulerTask<R, Txn> task = createTask();

            task.record(0, "ConcurrentScheduler.PropagateJob", "run1", "starting propagate %s", this);

            // propagate returns the parent ref, and the parent is then still X-locked as the
            // task's current descriptor. null means the child was deleted or had no parent, and
            // the job simply finishes. With a parent, handleTasks releases the parent or passes
            // its lock on, and the executor runs whatever it scheduled.
            R parent = task.propagate(child);

            if (parent != null) {
                task.handleTasks();
                run(task);
            } else
                done();

            task.record(0, "ConcurrentScheduler.PropagateJob", "run1", "finished run of %s. closing transaction.", this);
        }

        /**
         * Orders by level difference: a job at level 1 sorts before one at level 3.
         */
        @Override
        public int compareTo(PropagateJob<R, Txn> o) {
            return level - o.level;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            if (!(obj instanceof PropagateJob))
                return false;
            PropagateJob<R, Txn> other = (PropagateJob<R, Txn>) obj;
            return child.equals(other.child);
        }

        @Override
        public int hashCode() {
            return child.hashCode();
        }

        @Override
        public String toString() {
            return "PropagateJob@" + Integer.toHexString(System.identityHashCode(this)) + "{txn: " + txn + " child:" + child + " level:" + level + '}';
        }
    }

    /**
     * Runs descriptors one at a time through cont, reusing one TaskData that setOd reloads for
     * each descriptor. It also supplies the Task callbacks that operations use to schedule
     * children, lock data, finalize provisional locks and keep data locked past the step.
     */
    protected static class ConcurrentSchedulerTask<R, Txn> extends Task<R> {
        /**
         * Configuration packed into bits: 1 is optimistic, 2 is deferred, 4 is propagate during
         * descend. For example, optimistic locking together with propagation during descend gives
         * 5.
         */
        final byte mode;
        final Txn txn;
        final TaskData<R> taskData;
        /**
         * Set by each prepareCont. dontUnlockData clears it, so handleLocks keeps the data item
         * locked; after that, finalizeLock refuses to run.
         */
        protected boolean unlockData;
        protected final TaskExecutor<R, Txn> executor;
        protected final TaskAux taskAux;

        public ConcurrentSchedulerTask(Job<R, Txn> job, TaskExecutor<R, Txn> executor) {
            super(job);
            final ConcurrentScheduler<R, Txn> scheduler = getScheduler();
            this.mode = mode(scheduler.OPTIMISTIC_LOCKING, scheduler.DEFERRED_LOCKING, scheduler.PROPAGATE_DURING_DESCEND);
            this.txn = job.txn;
            this.taskData = createTaskData(job.getScheduler().getStore());
            this.executor = executor;
            this.taskAux = executor.createTaskAux();
        }

        /**
         * Takes the job, the transaction and the array size from an existing task, but starts with
         * empty task data and a fresh TaskAux from the new executor.
         */
        public ConcurrentSchedulerTask(ConcurrentSchedulerTask<R, Txn> task, TaskExecutor<R, Txn> executor) {
            super(task.getJob());
            final ConcurrentScheduler<R, Txn> scheduler = getScheduler();
            assert task.getScheduler() == scheduler;
            this.mode = mode(scheduler.OPTIMISTIC_LOCKING, scheduler.DEFERRED_LOCKING, scheduler.PROPAGATE_DURING_DESCEND);
            this.txn = task.txn;
            this.taskData = createTaskData(task.getStore(), task.taskData.size());
            this.executor = executor;
            this.taskAux = executor.createTaskAux();
        }

        private byte mode(boolean opti, boolean deferred, boolean propagateInDescend) {
            byte _mode = 0;
            if (opti)
                _mode |= 1;
            if (deferred)
                _mode |= 2;
            if (propagateInDescend)
                _mode |= 4;
            return _mode;
        }

        final boolean OPTIMISTIC_LOCKING() {
            return (mode & 1) != 0;
        }

        final boolean DEFERRED_LOCKING() {
            return (mode & 2) != 0;
        }

        final boolean PROPAGATE_DURING_DESCEND() {
            return (mode & 4) != 0;
        }

        @Override
        public Job<R, Txn> getJob() {
            return (Job<R, Txn>) super.getJob();
        }

        @Override
        public DbStore<R, Txn> getStore() {
            return taskData.store;
        }

        public void setOd(OpDescriptor<R> od) {
            taskData.setOd(od);
        }

        public OpDescriptor<R> getOd() {
            return taskData.getOd();
        }

        final ConcurrentScheduler<R, Txn> getScheduler() {
            return getJob().getScheduler();
        }

        protected void setException(Throwable exception) {
            getJob().setException(this, exception);
        }

        protected boolean hasException() {
            return getJob().hasException();
        }

        @Override
        public PerformanceMonitor getMonitor() {
            return getJob().monitor;
        }

        @Override
        public <T> Node.Iterator<R, T> nodeIterator(int startIndex) {
            return (Node.Iterator<R, T>) taskData.getNodeIterator(startIndex);
        }

        @Override
        public <R2, T2> Node.Iterator<R2, T2> joinNodeIterator(int startIndex) {
            throw new UnsupportedOperationException("not a join op");
        }

        @Override
        public R getParent() {
            return taskData.od.parentRef;
        }

        void lockNoSiblings(R ref, LockMode lockMode) {
            lockNoSiblings(getStore(), ref, lockMode);
        }

        <Ref> void lockNoSiblings(DbStore<Ref, Txn> store, Ref ref, LockMode lockMode) {
            assert ref != null;
            record(1, "ConcurrentScheduler", "lockNoSiblings", "locking ref: %s, lockMode: %s, txn: %s", ref, lockMode, txn);
            // store.lock returns the time spent waiting. A nonzero wait is counted as a collision
            // in that mode, and every lock counts as one node touch.
            final long time = store.lock(ref, lockMode, txn);
            if (time != 0)
                getMonitor().addCollision(lockMode, time);
            getMonitor().addNodeTouch();
            record(1, "ConcurrentScheduler", "lockNoSiblings", "got lock ref: %s, lockMode: %s, txn: %s", ref, lockMode, txn);
        }

        <Ref> boolean lockNoSiblings(DbStore<Ref, Txn> store, Ref ref, int version, LockMode lockMode) {
            assert ref != null;
            if (Debug.isDebug())
                record(1, "ConcurrentScheduler", "lockNoSiblings", "locking ref: %s, version: %s, lockMode: %s, txn: %s", ref, version, lockMode, txn);
            // Locks only if the item's version still equals the given version. A result of -1
            // means it did not: this is counted as a zero-length collision and returns false with
            // nothing held.
            final long time = store.lock(ref, version, lockMode, txn);
            if (time == -1) {
                if (Debug.isDebug())
                    record(1, "ConcurrentScheduler", "lockNoSiblings", "failed version for ref: %s, version: %s, lockMode: %s, txn: %s", ref, version, lockMode, txn);
                getMonitor().addCollision(lockMode, 0);
                return false;
            }
            if (time != 0)
                getMonitor().addCollision(lockMode, time);
            getMonitor().addNodeTouch();
            record(1, "ConcurrentScheduler", "lockNoSiblings", "got lock ref: %s, lockMode: %s, txn: %s", ref, lockMode, txn);
            return true;
        }

        /**
         * Locks ref and then, for a live node, its right-link siblings in the same mode. Data
         * items, and deleted or missing objects, hold only their own lock. isData must match the
         * object's real kind.
         */
        private <Ref> void lock(DbStore<Ref, Txn> store, Ref ref, LockMode lockMode, boolean isData) {
            lockNoSiblings(store, ref, lockMode);
            final AbstractReferencedObject<Ref> obj = store.get(ref, txn);
            if (obj == null || obj.isDeleted())
                return;
            assert obj instanceof Data == isData;

            if (isData)
                return;

            lockSiblings(store, (Node<Ref, ?>) obj, lockMode);
        }

        private void lock(R ref, LockMode lockMode, boolean isData) {
            lock(taskData.store, ref, lockMode, isData);
        }

        /**
         * Asks the store to lock the object's presumed parent, then rereads the object's parent
         * pointer. If the two match, the parent is held together with its siblings and true is
         * returned; for data, this holds only for a live parent that still lists the item.
         * Otherwise every lock taken here is released and false is returned, leaving the caller to
         * retry or give up.
         */
        private boolean lockParentIfNoCollision(AbstractReferencedObject<R> obj, LockMode lockMode) {
            Node<R, ?> parentNode = null;
            record(1, "ConcurentSchedulerTask", "lockParentIfNoCollision", "locking assumed parent of %s", obj.getRef());
            // A null result means the store took no lock, so nothing needs releasing.
            final R lockedParentRef = taskData.store.lockParentIfNoCollision(obj, lockMode, txn);
            if (lockedParentRef == null)
                return false;
            assert taskData.store.amHoldingX(lockedParentRef, txn);

            record(1, "ConcurentSchedulerTask", "lockParentIfNoCollision", "locked assumed parent of %s - %s", obj.getRef(), lockedParentRef);
            final R parentRef;
            try {
                // An IKnowWhatImDoing from these getters is not expected here, and it is turned
                // into an AssertionError.
                parentRef = obj instanceof Node<?, ?> ? ((Node<R, ?>) obj).getParent() : ((Data<R, ?>) obj).getNode();
            } catch (IKnowWhatImDoing e) {
                throw new AssertionError();
            }
            assert parentRef != null;
            // The object's parent can change between the store's lock and this read. Only a match
            // proves that the locked node is the real parent.
            if (Objects.equal(lockedParentRef, parentRef)) {
                if (obj instanceof Data<?, ?>) {
                    parentNode = (Node<R, ?>) taskData.store.get(parentRef, txn);
                    if (parentNode == null || parentNode.isDeleted()) {
                        record(1, "ConcurentSchedulerTask", "lockParentIfNoCollision", "Parent node deleted: %s", parentNode);
                        unlockNoSiblings(getStore(), lockedParentRef, lockMode);
                        return false;
                    }
                    lockSiblings(taskData.store, parentNode, lockMode);
                    // The item moved to another node between the lock and this check.
                    if (parentNode.findEntry(this, obj.getRef()) < 0) {
                        record(1, "ConcurentSchedulerTask", "lockParentIfNoCollision", "Parent node %s does not contain child %s - %s", parentNode.getRef(), obj.getRef(), parentNode);
                        unlockSiblings(getStore(), parentNode, lockMode);
                        unlockNoSiblings(getStore(), lockedParentRef, lockMode);
                        return false;
                    }
                }
                // Reached for node objects, whose parent has not been loaded yet. A data item's
                // parent was loaded and had its siblings locked above.
                if (parentNode == null) {
                    parentNode = (Node<R, ?>) taskData.store.get(parentRef, txn);
                    lockSiblings(taskData.store, parentNode, lockMode);
                }
                assert parentNode.findEntry(this, obj.getRef()) >= 0 : "node " + parentNode + " does not have child " + obj.getRef();
                record(1, "ConcurentSchedulerTask", "lockParentIfNoCollision", "locked actual parent of %s - %s", obj.getRef(), parentRef);
                getMonitor().addNodeTouch();
                return true;
            }

            record(1, "ConcurentSchedulerTask", "lockParentIfNoCollision", "not equal: %s != %s", lockedParentRef, parentRef);
            unlockNoSiblings(getStore(), lockedParentRef, lockMode);
            return false;
        }

        protected <Ref> void unlockNoSiblings(DbStore<Ref, Txn> store, Ref ref, LockMode lockMode) {
            record(1, "ConcurrentScheduler", "unlockNoSiblings", "unlocking ref: %s, lockMode: %s, txn: %s", ref, lockMode, txn);
            store.unlock(ref, lockMode, txn);
        }

        /**
         * For a node still in the store, the right-link siblings are released first, then the
         * node. A node already gone releases only its own ref.
         */
        protected <Ref> void unlock(DbStore<Ref, Txn> store, Ref ref, LockMode lockMode, boolean isData) {
            record(1, "ConcurrentScheduler", "unlock", "unlocking ref: %s, lockMode: %s, txn: %s", ref, lockMode, txn);
            assert store.get(ref, txn) == null || store.get(ref, txn) instanceof Data == isData;
            if (!isData) {
                final Node<Ref, ?> node = (Node<Ref, ?>) store.get(ref, txn);
                if (node != null)
                    unlockSiblings(store, node, lockMode);
            }
            store.unlock(ref, lockMode, txn);
        }

        /**
         * Before an X-locked parent is released, a parent holding data gets postWrite, then
         * beforeUnlockX and an invariant check. An S parent is simply unlocked together with its
         * siblings.
         */
        protected <Ref> void unlockParent(DbStore<Ref, Txn> store, Ref ref, LockMode lockMode) {
            record(1, "ConcurrentScheduler", "unlockParent", "unlocking %s %s", ref, lockMode);
            if (lockMode == LockMode.X) {
                final Node<R, ?> node = (Node<R, ?>) store.get(ref, txn);
                if (node.hasData(this))
                    node.postWrite(this);
                beforeUnlockX(node, null, null, true);
            }
            unlock(store, ref, lockMode, false);
        }

        protected void unlock(R ref, LockMode lockMode, boolean isData) {
            unlock(taskData.store, ref, lockMode, isData);
        }

        /**
         * Downgrades X to S on the object and, for a node, on each right-link sibling; every lock
         * stays held throughout.
         */
        private <Ref> void downgrade(DbStore<Ref, Txn> store, Ref ref, boolean isData) {
            assert store.get(ref, txn) instanceof Data == isData;
            record(1, "ConcurrentScheduler", "downgrade", "downgrading ref: %s, ltxn: %s", ref, txn);
            store.downgrade(ref, txn);
            if (!isData)
                downgradeSiblings(store, (Node<Ref, ?>) store.get(ref, txn));
        }

        @Override
        public boolean lockData(R ref, int version, LockMode lockMode) {
            return lockNoSiblings(getStore(), ref, version, lockMode);
        }

        @Override
        public void unlockData(R ref, LockMode lockMode) {
            unlock(ref, lockMode, true);
        }

        /**
         * Takes X on the node without waiting and, on success, on each right-link sibling; the
         * assert expects every sibling to be free once the node is held. A false result means
         * nothing was locked.
         */
        @Override
        public boolean tryLockNodeXSpecial(R ref1) {
            if (!taskData.store.tryLock(ref1, LockMode.X, txn)) {
                record(1, "ConcurrentScheduler", "tryLockNodeXSpecial", "try lock X ref: %s txn: %s - failed", ref1, txn);
                return false;
            }
            record(1, "ConcurrentScheduler", "tryLockNodeXSpecial", "try lock X ref: %s txn: %s - success", ref1, txn);

            int count = 0;

            Node<R, ?> node = (Node<R, ?>) taskData.store.get(ref1, txn);
            R ref = node.getRightLink();
            while (ref != null) {
                count++;
                record(1, "ConcurrentScheduler", "lockSiblings", "locking %s (siblings of %s)", ref, ref1);
                final boolean res = taskData.store.tryLock(ref, LockMode.X, txn);
                assert res : "tryLockNodeXSpecial failed to lock " + ref + ", sibling of " + ref1;
                node = (Node<R, ?>) taskData.store.get(ref, txn);
                ref = node.getRightLink();
            }
            if (Debug.isDebug())
                record(1, "ConcurrentScheduler", "lockSiblings", "locked %s siblings of %s.", count, ref1);

            return true;
        }

        /**
         * Releases the sibling chain and then the node, reading each next link before that node is
         * unlocked.
         */
        @Override
        public void unlockNodeXSpecial(R ref1) {
            int count = 0;

            Node<R, ?> node = (Node<R, ?>) taskData.store.get(ref1, txn);
            // A node already removed from the store cannot be walked, so only its own lock is
            // released.
            if (node == null) {
                record(1, "ConcurrentScheduler", "unlockNodeXSpecial", "unlocking %s (after it has been deleted).", ref1);
                taskData.store.unlock(ref1, LockMode.X, txn);
                return;
            }
            R ref = node.getRightLink();
            while (ref != null) {
                count++;
                node = (Node<R, ?>) taskData.store.get(ref, txn);
                final R nextRef = node.getRightLink();
                record(1, "ConcurrentScheduler", "unlockNodeXSpecial", "unlocking %s (siblings of %s)", ref, ref1);
                taskData.store.unlock(ref, LockMode.X, txn);
                ref = nextRef;
            }
            if (Debug.isDebug())
                record(1, "ConcurrentScheduler", "unlockNodeXSpecial", "unlocked %s siblings of %s.", count, ref1);
            record(1, "ConcurrentScheduler", "unlockNodeXSpecial", "unlocking %s.", ref1);
            unlockNoSiblings(taskData.store, ref1, LockMode.X);
        }

        @Override
        public void unlockNodeX(R ref) {
            // Must not be used on the task's current object, whose release belongs to handleLocks.
            assert taskData.getOd() == null || taskData.getObj() == null || taskData.getObj().getRef() == null || !taskData.getObj().getRef().equals(ref);
            unlock(taskData.store, ref, LockMode.X, false);
        }

        @Override
        public boolean amHoldingX(R ref) {
            return taskData.store.amHoldingX(ref, txn);
        }

        <Ref> int lockSiblings(DbStore<Ref, Txn> store, Node<Ref, ?> node1, LockMode lockMode) {
            assert !node1.isFlag((byte) 2) || node1.getRightLink() == null;

            // Returns -1 when S siblings need no lock in this store, 0 when there is no right
            // link, and otherwise the number of siblings locked. Siblings are locked walking right
            // links in order, so a node with two right siblings returns 2.
            final Ref ref1 = node1.getRef();
            if (lockMode == LockMode.S && !store.needToLockSiblings()) {
                record(1, "ConcurrentScheduler", "lockSiblings", "no need to lock S siblings of %s", ref1);
                return -1;
            }
            if (node1.getRightLink() == null)
                return 0;

            try {
                int count = 0;
                Node<Ref, ?> node = node1;
                Ref ref = node.getRightLink();
                while (ref != null) {
                    count++;
                    record(1, "ConcurrentScheduler", "lockSiblings", "locking %s (siblings of %s)", ref, ref1);
                    lockNoSiblings(store, ref, lockMode);
                    node = (Node<Ref, ?>) store.get(ref, txn);

                    ref = node.getRightLink();
                }
                if (Debug.isDebug())
                    record(1, "ConcurrentScheduler", "lockSiblings", "locked %s siblings of %s.", count, ref1);

                return count;
            } catch (ParkableForkJoinTask.Park p) {
                assert lockMode == LockMode.X;
                throw p;
            }
        }

        <Ref> int unlockSiblings(DbStore<Ref, Txn> store, Node<Ref, ?> node1, LockMode lockMode) {
            assert !node1.isFlag((byte) 2) || node1.getRightLink() == null;

            final Ref ref1 = node1.getRef();
            // The checks run in the opposite order from lockSiblings, so a node without a right
            // link returns 0 even when S siblings need no lock. For X, each sibling's invariants
            // are checked against the first node's info before it is released.
            if (node1.getRightLink() == null)
                return 0;
            if (lockMode == LockMode.S && !store.needToLockSiblings()) {
                record(1, "ConcurrentScheduler", "unlockSiblings", "no need to unlock S siblings of %s", ref1);
                return -1;
            }

            int count = 0;
            Node<Ref, ?> node = node1;
            Ref ref = node.getRightLink();
            while (ref != null) {
                count++;
                node = (Node<Ref, ?>) store.get(ref, txn);
                if (lockMode == LockMode.X)
                    verifyNodeInvariants(node, node1.getRef(), node1.getInfoForVerification((Task<Ref>) this), true);
                final Ref nextRef = node.getRightLink();
                record(1, "ConcurrentScheduler", "unlockSiblings", "unlocking %s (sibling of %s)", ref, ref1);
                store.unlock(ref, lockMode, txn);
                ref = nextRef;
            }
            record(1, "ConcurrentScheduler", "unlockSiblings", "unlocked %s siblings of %s.", count, ref1);

            return count;
        }

        /**
         * Downgrades each right-link sibling from X to S and returns how many there were.
         */
        private <Ref> int downgradeSiblings(DbStore<Ref, Txn> store, Node<Ref, ?> node1) {
            if (node1.getRightLink() == null)
                return 0;
            int count = 0;
            Node<Ref, ?> node = node1;
            Ref ref = node.getRightLink();
            while (ref != null) {
                count++;
                store.downgrade(ref, txn);
                node = (Node<Ref, ?>) store.get(ref, txn);
                ref = node.getRightLink();
            }
            record(1, "ConcurrentScheduler", "downgradeSiblings", "downgraded %s siblings of %s.", count, node1.getRef());
            return count;
        }

        <Ref> LockMode getRootAndLock(TaskData<Ref> td, LockMode lockMode1) {
            // An O request first tries an unlocked, version-based read of the root; if that fails
            // it falls back to P, which locks the root in S. The returned mode is what the caller
            // now holds: O (nothing), P (an S lock), S or X.
            if (lockMode1 == LockMode.O) {
                if (getRootOptimistic(td))
                    return LockMode.O;
                lockMode1 = LockMode.P;
            }

            reachedExecutionPoint(EP_BEFORE_LOCK);
            final DbStore<Ref, Txn> store = td.store;
            Node<Ref, ?> rootNode = null;
            boolean lockedSiblings = false;
            int counter = 0;
            // The loop reads the root ref and locks it, and keeps it only if it is still the root
            // and live; otherwise it releases and tries again.
            final LockMode lockMode = lockMode1 == LockMode.P ? LockMode.S : lockMode1;
            do {
                final Ref root = store.getRoot();
                if (Debug.isDebug())
                    record(1, "ConcurrentScheduler", "getRootAndLock", "root ref: %s, lockMode: %s counter: %s", root, lockMode, counter);
                lockNoSiblings(store, root, lockMode);
                // The root may change between reading it and locking it, so it is checked again
                // under the lock.
                if (root.equals(store.getRoot())) {
                    rootNode = (Node<Ref, ?>) store.get(root, txn);
                    if (rootNode != null && !rootNode.isDeleted()) {
                        boolean rearranged = false;
                        if (lockMode == LockMode.X) {
                            // an X-locked root may be collapsed by rearrangeUp, in which case we retry with the new root
                            final Node<R, ?> myRootNode = (Node<R, ?>) rootNode;
                            record(1, "ConcurrentScheduler", "getRootAndLock", "locked root X - rearranging up.");
                            lockSiblings(store, rootNode, lockMode);
                            lockedSiblings = true;
                            if (myRootNode.rearrangeUp(this, null, 0, true)) {
                                myRootNode.beforeUnlockX(this);
                                rearranged = true;
                            }
                        }
                        if (!rearranged) {
                            reachedExecutionPoint(EP_AFTER_LOCK_SIBLINGS);
                            assert root.equals(store.getRoot());
                            if (!lockedSiblings)
                                lockSiblings(store, rootNode, lockMode);
                            td.setRef(root);
                            prefetchAndVerifyInvariants(td);
                            return lockMode1;
                        }
                    }
                }
                // Retry path: siblings locked for a rearranged root are released first, then the
                // root itself.
                reachedExecutionPoint(EP_AFTER_LOCK);
                record(1, "ConcurrentScheduler", "getRootAndLock", "root ref changed. unlocking");
                if (lockedSiblings) {
                    unlockSiblings(store, rootNode, lockMode);
                    lockedSiblings = false;
                }
                unlockNoSiblings(store, root, lockMode);
                counter++;
                assert counter < 50;
            } while (true);
        }

        void spinAwait(int counter) {
            taskAux.spinAwait(counter);
        }

        long getSpinTime() {
            return taskAux.getSpinTime();
        }

        long getSpinCycles() {
            return taskAux.getSpinCycles();
        }

        boolean reachedExecutionPoint(int label) {
            return taskAux.reachedExecutionPoint(label);
        }

        void resetExecutionPoint(int label) {
            taskAux.resetExecutionPoint(label);
        }

        int getExecutionPoint() {
            return taskAux.getExecutionPoint();
        }

        /**
         * Reads the root's version without locking. While the version is negative or the root
         * changed meanwhile, it spins, and after more than 20 spin cycles it gives up. A root at
         * or below OPTIMISTIC_LOCKING_HEIGHT also returns false so the caller locks it. For
         * example, with a height of 2, a root at level 2 is locked rather than read
         * optimistically.
         */
        private <Ref> boolean getRootOptimistic(TaskData<Ref> td) {
            final DbStore<Ref, Txn> store = td.store;
            assert OPTIMISTIC_LOCKING();
            int iter = 0;

            while (getSpinCycles() <= 20) {
                final Ref root = store.getRoot();
                final int version = store.getVersion(root, txn);
                // The root ref is compared by reference, so only the same ref object counts as
                // unchanged.
                if (version >= 0 && store.getRoot() == root) {
                    long spinDuration = getSpinTime();
                    if (spinDuration > 0)
                        getMonitor().addCollision(LockMode.S, spinDuration);

                    Node<Ref, ?> rootNode = (Node<Ref, ?>) store.get(root, txn);
                    if (rootNode == null || rootNode.isDeleted())
                        return false;
                    if (rootNode.getLevel() <= getScheduler().OPTIMISTIC_LOCKING_HEIGHT) {
                        if (Debug.isDebug())
                            record(1, "ConcurrentScheduler", "getRootOptimistic", "root ref: %s, version: %s - low. returning false", root, version);
                        return false;
                    }
                    td.setRef(root);
                    td.setVersion(version);
                    prefetchAndVerifyInvariants(td);
                    if (Debug.isDebug())
                        record(1, "ConcurrentScheduler", "getRootOptimistic", "root ref: %s, version: %s", root, version);
                    getMonitor().addOptimisticLockingNode();
                    return true;
                }
                if (Debug.isDebug() && iter % 100 == 0)
                    record(1, "ConcurrentScheduler", "getRootOptimistic", "root ref: %s, version: %s - try again", root, version);
                spinAwait(iter++);
            }
            return false;
        }

        private void rearrangeRootUp(Node<R, ?> rootNode) {
            rootNode.rearrangeUp(this, null, 0, true);
        }

        /**
         * A propagate for the node this task is working on is only flagged; handleTasks submits it
         * after the node's locks are handled. Any other child gets a PropagateJob at once through
         * scheduler.execute.
         */
        @Override
        public <T> void schedulePropagate(Node<R, T> child) {
            if (child.getRef().equals(taskData.ref)) // case when propagate happens in descend
                taskData.propagate = true;
            else {
                record(0, "ConcurrentScheduler", "schedulePropagate", "immediately scheduling propagate (child: %s, taskData.ref: %s)", child, taskData.ref);
                submitPropagate(new PropagateJob<R, Txn>(getScheduler().syncFactory.createSync(), getScheduler(), child.getRef(), child.getLevel()));
            }
        }

        /**
         * The slots start at twice the tree's M. They grow when a node has more children, or when
         * add reaches an index beyond them.
         */
        final TaskData<R> createTaskData(DbStore<R, Txn> store) {
            return createTaskData(store, 2 * getTree().M());
        }

        TaskData<R> createTaskData(DbStore<R, Txn> store, int arraySize) {
            return new TaskData<R>(store, arraySize);
        }

        @Override
        public <T> void schedule(Node<R, T> node, int index, LockMode lockMode, co.paralleluniverse.db.tree.Scheduler.Operation<R, T> op) {
            // node must be the task's current object. The child at index must exist unless there
            // is no current descriptor.
            assert taskData.getObj() == node;
            assert node.getChild(this, index) != null || taskData.getOd() == null;
            assert lockMode != null;

            record(1, "ConcurrentScheduler", "schedule", "scheduling index: %s, lockMode: %s, op: %s (node: %s)", index, lockMode, op, node.getRef());

            schedule(node, taskData, op, index, lockMode);
        }

        @Override
        public <T, R2, T2> void scheduleJoin(AbstractReferencedObject<R> obj1, int index1, LockMode lockMode1, AbstractReferencedObject<R2> obj2, int index2, LockMode lockMode2, JoinOperation<R, T, R2, T2> op) {
            throw new UnsupportedOperationException("This non-join task cannot schedule a join op");
        }

        private <Ref, T> void schedule(Node<Ref, T> node, TaskData<Ref> td, Operation<Ref, T> op, int index, LockMode lockMode) {
            assert !isBanSchedule();
            final OpDescriptor<Ref> curOd = td.getOd();
            assert curOd != null;

            // under an X lock, a P request for a child node is promoted to X
            if (lockMode == LockMode.P && td.currentLockMode == LockMode.X && !node.isData((Task<Ref>) this, index)) {
                record(1, "ConcurrentScheduler", "schedule", "td.currentLockMode == LockMode.X so assigning lockMode = X");
                lockMode = LockMode.X;
            }
            // A data descriptor has no child slots, so nothing is recorded for it.
            if (!curOd.isData())
                td.add(index, op, lockMode);

            // An optimistic parent can follow only one non-X child. Scheduling an X child, a
            // second child, or a child the executor flags turns the parent into P: it is locked in
            // S and its version is checked.
            if (td.currentLockMode == LockMode.O && (lockMode == LockMode.X || td.getNumScheduledChildren() > 1 || executor.shouldTurnOToS((Operation<R, ?>) op, (R) node.getChild((Task<Ref>) this, index))))
                turnOtoS(td);
        }

        @Override
        public <T> LockMode isScheduled(Node<R, T> node, int index) {
            // Returns the slot's lock mode once anything is scheduled there. It returns null for
            // an empty slot or an index beyond the arrays.
            if (taskData.locks.length > index && taskData.locks[index] != 0)
                return taskData.getLock(index);
            return null;
        }

        /**
         * Undoes a scheduled data child: its lock is released if it was already taken, the child
         * count drops and the slot is cleared. An index beyond the arrays or an empty slot is
         * ignored.
         */
        @Override
        public <T> void deschedule(Node<R, T> node, int index, R dataRef) {
            if (taskData.locks.length <= index)
                return;

            if (taskData.locks[index] != 0) {
                assert taskData.getRef(index).equals(dataRef);
                assert taskData.ops[index] != null;
                final LockMode lm = taskData.getLocked(index);
                if (lm != null) {
                    unlock(taskData.store, dataRef, lm, true);
                }
                taskData.numScheduledChildren--;
                taskData.clear(index);
            }
        }

        @Override
        public <T> void reschedule(Operation<R, T> op) {
            // Queues op to run again on the current node. handleTasks submits it as a descriptor
            // whose ref equals its parentRef, which isRescheduled detects.
            assert !isBanSchedule();
            taskData.addReschedule(op);
        }

        @Override
        public void removeFromStore(R ref) {
            record(1, "ConcurresntScheduler.Task", "removeFromStore", "Deleting %s from store.", ref);
            getStore().remove(ref, txn);
        }

        public void clearUnlockedData() {
        }

        /**
         * Keeps the current data item locked past handleLocks and returns its descriptor, marked
         * as not yet unlocked, for a later unlockData(Object) while the job is FINISHING. It must
         * be called before a provisional P lock is finalized.
         */
        @Override
        public Object dontUnlockData() {
            assert taskData.getObj() instanceof Data;
            unlockData = false;
            record(1, "ConcurrentScheduler.Task", "dontUnlockData", "od: %s lockMode: %s txn: %s", taskData.getOd(), taskData.currentLockMode, txn);
            final Data<R, ?> data = (Data<R, ?>) taskData.getObj();
            OpDescriptor<R> od = taskData.getOd();
            if (od.lockMode == LockMode.P && taskData.currentLockMode != LockMode.P)
                throw new IllegalStateException("Cannot call don't unlock data after finalize lock.");
            od.scratch = Boolean.FALSE;
            return od;
        }

        @Override
        public <T> Data<R, T> getDataFromDescriptor(Object descriptor) {
            final OpDescriptor<R> od = (OpDescriptor<R>) descriptor;
            return (Data<R, T>) getJob().store.get(od.ref, txn);
        }

        @Override
        public R getParentFromDescriptor(Object descriptor) {
            final OpDescriptor<R> od = (OpDescriptor<R>) descriptor;
            return od.parentRef;
        }

        /**
         * Releases a kept data item at most once per descriptor; a second call sees scratch TRUE
         * and returns. For a P descriptor the parent's lock count is lowered first. The item is
         * then released in X when the parent was X and in S otherwise, matching the lock
         * prepareCont took.
         */
        @Override
        public void unlockData(Object descriptor) {
            assert taskData.getOd() == null;
            final OpDescriptor<R> od = (OpDescriptor<R>) descriptor;
            record(1, "ConcurresntScheduler.Task", "unlockData", "Unlocking %s", od);
            assert od.scratch instanceof Boolean;
            if (od.scratch == Boolean.TRUE) {
                record(1, "ConcurresntScheduler.Task", "unlockData", "od has already been unlocked. aborting.");
                return;
            }
            od.scratch = Boolean.TRUE;
            if (getJob().getState() != co.paralleluniverse.db.tree.Scheduler.Job.State.FINISHING)
                throw new IllegalStateException("Job is in state " + getJob().getState() + " while this method must be called when job is FINISHING");
            final Data<R, ?> data = (Data<R, ?>) getJob().store.get(od.ref, txn);
            LockMode lockMode = od.lockMode;
            if (lockMode == LockMode.P) {
                decrementParentLock(od, getJob().store);
                lockMode = od.parentLockMode == LockMode.X ? LockMode.X : LockMode.S;
            }
            record(1, "ConcurresntScheduler.Task", "unlockData", "Unlocking %s %s txn: %s", data.getRef(), lockMode, txn);
            getStore().unlock(data.getRef(), lockMode, txn);
        }

        @Override
        public AbstractReferencedObject<R> get(R reference) {
            return getStore().get(reference, txn);
        }

        @Override
        public int getVersion(R ref) {
            return getStore().getVersion(ref, txn);
        }

        @Override
        public void removeUnlockedDataFromStore(R ref) {
            // Takes X on the item just long enough to remove it from the store.
            lockNoSiblings(getStore(), ref, LockMode.X);
            removeFromStore(ref);
            unlockNoSiblings(getStore(), ref, LockMode.X);
        }

        @Override
        public void bifurcate() {
            // Only lockCouple reads this request; prepareDeferredLocking bifurcates on child
            // counts alone.
            taskData.requestBifurcate = true;
        }

        @Override
        public void upgradeAllNodeLocksToX() {
            record(1, "ConcurrentScheduler", "upgradeAllLocksToX", "upgrading locks to X");
            upgradeAllNodeLocksToX(taskData);
        }

        /**
         * Raises every scheduled node slot to X, skipping data slots. putLock only raises, so
         * slots already at X are unchanged.
         */
        private <Ref> void upgradeAllNodeLocksToX(TaskData<Ref> td) {
            for (int i = 0; i < taskData.size(); i++) {
                if (td.ops[i] == null || td.isData(i))
                    continue;
                td.putLock(i, LockMode.X);
            }
        }

        void reset() {
            taskData.reset();
        }

        /**
         * Runs one descriptor: it prepares locks, runs the operation, then handles child locks and
         * submissions. A Park passes through untouched. Any other failure while the node is held
         * in O becomes a Retry. A UserException's cause is recorded and child handling still runs.
         * A Retry from anywhere here restarts the job's operation from the root through
         * retryOperation.
         */
        public void cont(OpDescriptor<R> od) {
            record(1, "ConcurrentScheduler", "cont", "executing od %s txn: %s", od, txn);
            try {
                try {
                    try {
                        prepareCont(od);
                        contAndRetryIfFinalizeLock();
                    } catch (ParkableForkJoinTask.Park p) {
                        throw p;
                    } catch (Throwable e) {
                        if (taskData.currentLockMode == LockMode.O) {
                            record(1, "ConcurrentScheduler", "cont", "Got exception when O. retrying: %s", e);
                            Retry.retry();
                        }
                        Exceptions.rethrow(e);
                    }
                } catch (UserException e) {
                    setException(e.getCause());
                }
                try {
                    handleTasks();
                } catch (ParkableForkJoinTask.Park p) {
                    // Parking is not expected while tasks are handled, so a park here is turned
                    // into an AssertionError.
                    throw new AssertionError(p);
                } catch (Throwable e) {
                    // Without propagation during descend, a failure while handling an optimistic
                    // node becomes a Retry; otherwise it is rethrown as is.
                    if (taskData.currentLockMode == LockMode.O) {
                        if (!PROPAGATE_DURING_DESCEND())
                            Retry.retry();
                    }
                    Exceptions.rethrow(e);
                }
            } catch (Retry retry) {
                retryOperation(od);
            }
        }

        /**
         * Each restart counts one more retry for this descriptor chain, since child descriptors
         * inherit retries. With a RETRY_LIMIT of 3, retries 1 and 2 go optimistic again, and retry
         * 3 and later use the job's own lock mode.
         */
        private void retryOperation(OpDescriptor<R> od) {
            assert getJob().op != null : "job: " + getJob();
            getMonitor().addOptimisticLockingRetry();
            final byte retries = (byte) (od.retries + 1);
            final LockMode lockMode = retries < getScheduler().RETRY_LIMIT ? LockMode.O : getJob().lockMode;
            final OpDescriptor<R> newOd = new OpDescriptor<R>(getJob(), getJob().op, (R) null, lockMode, true, retries);
            record(1, "ConcurrentSchedulerTask", "retryOperation", "re-starting descend %s, txn: %s", newOd.op, txn);
            submitTasks(Collections.singleton(newOd));
        }

        protected void prepareCont(OpDescriptor<R> od) {
            unlockData = true;
            prepareCont(taskData, od);
        }

        /**
         * The execution point in TaskAux shows which locking steps already ran for this task, and
         * those steps are not repeated. The steps are: an optimistic read or a real lock of the
         * node, a check of an optimistic parent's version, and then the sibling locks. After them
         * the object is loaded, the root is located for root descriptors, and currentLockMode is
         * set.
         */
        protected <Ref> void prepareCont(TaskData<Ref> td, OpDescriptor<Ref> od) {
            final int executionPoint = getExecutionPoint();
            LockMode odLockMode = od.lockMode;
            // Before any lock, every mode except S is treated as P; in the finalize phase, the
            // mode becomes X.
            if (executionPoint == EP_BEFORE_LOCK && od.lockMode != LockMode.S)
                odLockMode = LockMode.P;
            else if (executionPoint >= EP_BEFORE_FINALIZE_LOCK)
                odLockMode = LockMode.X;

            // 1. attempt optimistic locking if applicable
            if (Debug.isDebug())
                record(1, "ConcurrentScheduler", "prepareCont", "ref: %s executionPoint: %d od.lockMode: %s lockMode: %s", od.ref, executionPoint, od.lockMode, odLockMode);
            // Locking runs only for non-root descriptors whose sibling locks are not yet taken in
            // the current phase. The root is handled by getRootAndLock further down.
            if (!od.isRoot() & ((executionPoint < EP_AFTER_LOCK_SIBLINGS) | ((executionPoint >= EP_BEFORE_FINALIZE_LOCK) & (executionPoint < EP_AFTER_FINALIZE_LOCK_SIBLINGS)))) {
                // O first tries a version read. When that gives up after spinning, the descriptor
                // falls back to P.
                if (odLockMode != LockMode.O || !optimisticLockCouple(td, od)) {
                    if (odLockMode == LockMode.O)
                        odLockMode = LockMode.P;

                    assert od.ref != null || od.parentLockMode == LockMode.O;

                    LockMode lockMode = odLockMode;
                    // The node lock itself is taken only before EP_AFTER_LOCK of its phase. P
                    // becomes a real lock: X for data under an X parent, S otherwise, so a data
                    // child of an X node is held in X from the start.
                    if ((executionPoint < EP_AFTER_LOCK) | ((executionPoint >= EP_BEFORE_FINALIZE_LOCK) & (executionPoint < EP_AFTER_FINALIZE_LOCK))) {
                        // 2. lock node (if not locked already)
                        if (odLockMode == LockMode.P) {
                            // od is provisionally locked, now lock it for real.
                            lockMode = (od.isData() & od.parentLockMode == LockMode.X) ? LockMode.X : LockMode.S;
                            if (od.ref != null) {
                                record(1, "ConcurrentScheduler", "prepareCont", "lock is provisional and %s so locking %s - %s", od.isData() ? "data" : "not data", lockMode, od.ref);
                                lockNoSiblings(td.store, od.ref, lockMode);
                            } else
                                record(1, "ConcurrentScheduler", "prepareCont", "od.ref == null, must be a race with O parent. Will verify later. Not Locking.");
                        } else {
                            // With deferred locking the parent did not lock this child. The child
                            // locks itself here and then lowers the parent's lock count, which
                            // prepareDeferredLocking raised for it. A rescheduled descriptor
                            // already holds its node and locks nothing.
                            if (DEFERRED_LOCKING() && !od.isLocked()) {
                                if (od.isRescheduled())
                                    record(1, "ConcurrentScheduler", "prepareCont", "rescheduled op on %s", od.ref);
                                else {
                                    if (od.ref != null) {
                                        record(1, "ConcurrentScheduler", "prepareCont", "locking %s %s", lockMode, od.ref);
                                        lockNoSiblings(td.store, od.ref, lockMode);
                                    } else
                                        record(1, "ConcurrentScheduler", "prepareCont", "od.ref == null, must be a race with O parent. Will verify later. Not Locking.");
                                    // The count is not lowered here for an X child of an X parent
                                    // under propagation during descend, because handleTasks does
                                    // that after postLockChild. It is also not lowered under an O
                                    // parent, which took no count.
                                    if (!((PROPAGATE_DURING_DESCEND() & od.lockMode == LockMode.X & od.parentLockMode == LockMode.X)) && od.parentLockMode != LockMode.O) {
                                        decrementParentLock(od, td.store);
                                    }
                                }
                            }
                        }
                    }
                    assert od.ref != null || (lockMode != null && od.parentLockMode == LockMode.O);
                    reachedExecutionPoint(executionPoint >= EP_BEFORE_FINALIZE_LOCK ? EP_AFTER_FINALIZE_LOCK : EP_AFTER_LOCK);

                    // An optimistically read parent may have changed before the child was locked.
                    // A different parent version releases the child and restarts the descend.
                    if (lockMode != null && od.parentLockMode == LockMode.O) {
                        final int currentParentVersion = td.store.getVersion(od.parentRef, txn);
                        assert od.ref != null || currentParentVersion != od.parentVersion;
                        if (currentParentVersion != od.parentVersion) {
                            if (Debug.isDebug())
                                record(1, "ConcurrentScheduler", "prepareCont", "%s - locked and parent O -> retry because od.parentVersion: %s, currentVersion: %s", od.ref, od.parentVersion, currentParentVersion);
                            unlockNoSiblings(td.store, od.ref, lockMode);
                            record(1, "ConcurrentScheduler", "prepareCont", "RETRY");
                            Retry.retry();
                        }
                    }

                    // A node that vanished can only follow an optimistic read. Its lock, if any,
                    // is released and the descend restarts.
                    if (!od.isData()) {
                        final Node<Ref, ?> node = (Node<Ref, ?>) td.store.get(od.ref, txn);
                        if (node == null || node.isDeleted()) {
                            assert od.lockMode == LockMode.O || od.parentLockMode == LockMode.O;
                            if (od.lockMode != LockMode.O)
                                unlockNoSiblings(td.store, od.ref, od.lockMode == LockMode.X ? LockMode.X : LockMode.S);
                            Retry.retry();
                        }
                        // 3. lock siblings (if not locked already)
                        if (od.ref != null & !od.isRescheduled()) {
                            // A rescheduled descriptor already holds the siblings from its first
                            // pass.
                            lockSiblings(td.store, node, lockMode == LockMode.X ? LockMode.X : LockMode.S);
                        }
                    }
                }
            }
            // setOd loads the object and clears the slots. The currentLockMode taken from the
            // descriptor is replaced below by the mode actually held.
            td.setOd(od);
            prefetchAndVerifyInvariants(td);
            // Root descriptors find and lock the root here; the mode returned may be O, P, S or X.
            if (od.isRoot()) {
                odLockMode = getRootAndLock(td, odLockMode);
            }

            if (odLockMode != LockMode.O)
                reachedExecutionPoint(executionPoint >= EP_BEFORE_FINALIZE_LOCK ? EP_AFTER_FINALIZE_LOCK_SIBLINGS : EP_AFTER_LOCK_SIBLINGS);

            record(1, "ConcurrentScheduler", "prepareCont", "ref: %s setting currentLockMode to %s", td.getRef(), odLockMode);
            td.currentLockMode = odLockMode;
            // X is held exactly when the mode is X, or when the item is data with a provisional
            // lock under an X parent.
            assert td.store.amHoldingX(td.getRef(), txn) == ((odLockMode == LockMode.X) | (odLockMode == LockMode.P & od.isData() & od.parentLockMode == LockMode.X));
            // Reached only under O, where nothing is held, so the retry needs no unlocks.
            if (td.getObj() == null || td.getObj().isDeleted()) {
                assert od.lockMode == LockMode.O;
                Retry.retry(); // retrying instantly without unlocking anything.
            }
        }

        /**
         * Optimistic step onto a child. It waits while the store reports -1 as the child's
         * version, giving up with false after more than 20 spin cycles. It then requires the
         * parent's version to be unchanged since it was read, or it throws Retry. The child's
         * version is kept for attemptContinueOptimistic and lockCouple to check later.
         */
        protected <Ref> boolean optimisticLockCouple(TaskData<Ref> td, OpDescriptor<Ref> od) {
            assert OPTIMISTIC_LOCKING();
            assert od.parentRef != null;
            int iter = 0;
            record(1, "ConcurrentScheduler", "optimisticLockCouple", "ref: %s", od.ref);

            int version;
            while ((version = td.store.getVersion(od.ref, txn)) == -1) {
                if (getSpinCycles() > 20)
                    return false;
                record(1, "ConcurrentScheduler", "optimisticLockCouple", "ref: %s version is -1 - retrying", od.ref);
                spinAwait(iter++);
            }
            long spinDuration = getSpinTime();
            if (spinDuration > 0)
                getMonitor().addCollision(LockMode.S, spinDuration);
            final int parentCurrentVersion = td.store.getVersion(od.parentRef, txn);
            if (parentCurrentVersion != od.parentVersion) {
                if (Debug.isDebug())
                    record(1, "ConcurrentScheduler", "optimisticLockCouple", "RETRY parentCurrentVersion: %s od.parentVersion: %s - retrying", parentCurrentVersion, od.parentVersion);
                Retry.retry();
            }
            if (Debug.isDebug())
                record(1, "ConcurrentScheduler", "optimisticLockCouple", "ref: %s version: %s", od.ref, version);
            td.setVersion(version);
            getMonitor().addOptimisticLockingNode();
            return true;
        }

        /**
         * finalizeLock throws Retry after changing the lock, so that the operation reruns under
         * the new lock. Without optimism involved, the task data is reloaded and the operation
         * runs once more. With an O node or an O parent, the Retry goes up and restarts the whole
         * descend.
         */
        protected void contAndRetryIfFinalizeLock() {
            try {
                cont1();
            } catch (Retry ex) { // finalize lock version mismatch
                if (taskData.currentLockMode == LockMode.O || taskData.getOd().parentLockMode == LockMode.O)
                    Retry.retry();
                assert taskData.getOd().lockMode == LockMode.P || taskData.getOd().lockMode == LockMode.O;
                assert taskData.getOd().isRoot() || taskData.currentLockMode == LockMode.X;

                // reset reloads the node and clears what the first run scheduled, so the rerun
                // schedules afresh.
                reset();
                cont1();
            }
        }

        /**
         * Does nothing once the job has an exception. Otherwise it runs the operation on the data
         * or the node with the job bound to the thread; an X-locked node gets postWrite right
         * after.
         */
        protected void cont1() {
            if (hasException()) {
                record(1, "ConcurrentScheduler", "cont1", "has exception %s. Aborting ", getJob().getException());
                return;
            }
            final OpDescriptor<R> od = taskData.getOd();
            if ((Debug.isAssertionsEnabled() && taskData.ref.equals(getJob().startingRef)))
                od.op.assertValidStartingNode((Node<R, ?>) taskData.getObj());
            getScheduler().setCurrentTransaction(getJob());
            try {
                record(1, "ConcurrentScheduler", "cont1", "running op %s on %s", od.op, taskData.getRef());
                if (od.op != null) {
                    if (od.isData())
                        od.op.run(this, (Data<R, ?>) taskData.getObj());
                    else {
                        od.op.run(this, (Node<R, ?>) taskData.getObj());
                        if (taskData.currentLockMode == LockMode.X)
                            postWrite(taskData);
                    }
                }
            } finally {
                getScheduler().setCurrentTransaction(null);
            }
        }

        /**
         * Order of work: under propagation during descend, an X child of an X parent is first
         * hooked into the parent and the parent's count lowered. Then locks are handled, and a
         * flagged propagate is submitted unless it was already done. Finally the child descriptors
         * are submitted and the task data is cleared.
         */
        public void handleTasks() {
            final OpDescriptor<R> od = taskData.getOd();
            boolean propagated = false;
            // Rescheduled descriptors, whose node ref equals their parentRef, are excluded.
            if (DEFERRED_LOCKING() && (od.ref != null & !od.isData() & od.parentRef == od.ref) == false) {
                if (PROPAGATE_DURING_DESCEND() && od.lockMode == LockMode.X & od.parentLockMode == LockMode.X) {
                    postLockChild(od.ref, od.parentRef, true);
                    decrementParentLock(od, taskData.store);
                    propagated = true;
                }
            }
            handleLocks();
            if (!propagated)
                handlePropagate();
            if (taskData.getNumScheduledChildren() > 0 | taskData.rescheduleOp != null)
                submitTasks(taskData.getOds());
            // getOds is a live view of the slots, and this line clears them, so the executor must
            // read that view during submitTasks.
            taskData.setOd(null);
        }

        private void handlePropagate() {
            if (taskData.propagate) {
                record(0, "ConcurrentScheduler", "handlePropagate", "got propagate");
                submitPropagate(createPropagateJob(taskData));
            }
        }

        void handleLocks() {
            if (taskData.getOd() != null)
                handleLocks(taskData);
        }

        /**
         * A data item is released unless dontUnlockData was called. For a node, optimism is kept
         * where possible; otherwise children are handled by deferred counts or by lock coupling.
         */
        private <Ref> void handleLocks(TaskData<Ref> td) {
            final OpDescriptor<Ref> od = td.getOd();
            if (od.isData()) {
                if (unlockData)
                    unlockData(td);
            } else {
                if (!attemptContinueOptimistic(taskData)) {
                    if (DEFERRED_LOCKING())
                        prepareDeferredLocking(td);
                    else
                        lockCouple(td);
                }
            }
        }

        /**
         * Continues optimistically past an O node, whose version must still be the one read, or
         * Retry is thrown. At a level up to OPTIMISTIC_LOCKING_HEIGHT + 1 it returns false so
         * children get real locks: with a height of 2, a level-3 node returns false. Otherwise the
         * single scheduled node child, if any, is marked O, while a data child forces real
         * locking.
         */
        private <Ref> boolean attemptContinueOptimistic(TaskData<Ref> td) {
            if (OPTIMISTIC_LOCKING() && td.currentLockMode == LockMode.O) {
                final int currentVersion = td.store.getVersion(td.getRef(), txn);
                if (currentVersion != td.getVersion()) {
                    if (Debug.isDebug())
                        record(1, "ConcurrentScheduler", "attemptContinueOptimistic", "RETRY ref: %s - retrying. taskData.version: %s currentVersion: %s", td.getRef(), td.version, currentVersion);
                    Retry.retry();
                }
                final Node<Ref, ?> node = (Node<Ref, ?>) td.getObj();
                if (node.getLevel() <= getScheduler().OPTIMISTIC_LOCKING_HEIGHT + 1) {
                    record(1, "ConcurrentScheduler", "attemptContinueOptimistic", "ref: %s - low. returning false", td.getRef());
                    return false;
                }
                assert td.getNumScheduledChildren() <= 1;
                int scheduledChild = -1;
                for (int i = 0, size = td.size(); i < size; i++) {
                    if (td.locks[i] != 0) {
                        scheduledChild = i;
                        break;
                    }
                }
                assert scheduledChild == td.getScheduledChild();
                assert scheduledChild < 0 || td.locks[scheduledChild] < td.lockToByte(LockMode.X);

                if (scheduledChild >= 0) {
                    if (td.isData(scheduledChild))
                        return false;
                    td.putLock(scheduledChild, LockMode.O);
                }
                return true;
            }
            return false;
        }

        /**
         * Non-deferred locking: each scheduled child is locked before the parent is released, and
         * a P parent is first settled to S. When propagation into a locked child changes the
         * parent, the child locks are undone, the operation reruns and the children are locked
         * again.
         */
        private <Ref> void lockCouple(TaskData<Ref> td) {
            record(1, "ConcurrentSchedulerTask", "lockCouple", "");
            assert !DEFERRED_LOCKING();
            final OpDescriptor<Ref> parentOd = td.getOd();
            assert parentOd != null;
            assert !parentOd.isData();
            final boolean joinedTree = td != taskData;

            if (td.currentLockMode == LockMode.P)
                finalizeLock(td.store, td, LockMode.S);
            boolean retry;
            boolean unlockParent;
            int numScheduledChildren;
            int scheduledChild;
            do {
                retry = false;
                int change = 0;
                unlockParent = true;
                // An O parent holds no lock, and a pending rescheduled op still needs the parent,
                // so in neither case is the parent released.
                if (td.currentLockMode == LockMode.O)
                    unlockParent = false;
                if (td.rescheduleOp != null)
                    unlockParent = false;
                numScheduledChildren = 0;
                scheduledChild = -1;
                for (int i = 0, size = td.size(); i < size; i++) {
                    Operation<Ref, ?> op = (Operation<Ref, ?>) td.ops[i];
                    if (op == null)
                        continue;
                    // scheduledChild tracks the only scheduled slot: a first op at index 3 gives
                    // 3, and a second op anywhere gives -1.
                    scheduledChild = (++numScheduledChildren == 1) ? i : -1;
                    LockMode lockMode = td.getLock(i);
                    Ref childRef = td.getRef(i);
                    assert lockMode == LockMode.S | !joinedTree : "Join may not lockX the joined tree";
                    // A provisional slot is not locked now. Unless the parent is O, the parent's
                    // lock count grows by one instead, so the parent stays held for that slot.
                    if (td.isProvisionalLock(i)) { // rescheduled
                        unlockParent = false;
                        if (td.currentLockMode != LockMode.O) {
                            record(1, "ConcurrentScheduler", "lockCouple", "incrementing counter %s for child %s", td.getRef(), childRef);
                            executor.addLockCounter(td.makeOrGetLockCounter(), td.ref, td.currentLockMode, txn, 1);
                        }
                        continue;
                    }
                    lockNoSiblings(td.store, childRef, lockMode);
                    record(1, "ConcurrentScheduler", "lockCouple", "locked ref %s (index %s). marking as locked", childRef, i);

                    // The high bit marks the slot as actually locked; undoLocks and deschedule
                    // check it before releasing.
                    td.markLocked(i);
                    assert td.getLocked(i) != null;

                    // Under propagation during descend, an X node child of an X parent is
                    // propagated into the parent right away. A nonzero change breaks out so the
                    // loop can rerun.
                    if (PROPAGATE_DURING_DESCEND() && parentOd.lockMode == LockMode.X && lockMode == LockMode.X && !td.isData(i)) {
                        assert !joinedTree;
                        int c = propagateInDescend(taskData, (R) childRef, i, op);
                        if (c != 0) {
                            change = c;
                            break;
                        }
                    }
                }
                if (change == 0)
                    record(1, "ConcurrentScheduler", "lockCouple", "change = %s. All good.", change);
                else {
                    retry = true;
                    record(1, "ConcurrentScheduler", "lockCouple", "change = %s. retrying op", change);
                    cont1();
                }
            } while (retry);

            assert td.getNumScheduledChildren() == numScheduledChildren
                    : "numChildrenScheduled: " + numScheduledChildren
                    + " td.getNumScheduledChildren: " + td.getNumScheduledChildren();
            assert td.getScheduledChild() == scheduledChild || (td.getScheduledChild() == -1 && numScheduledChildren == 1)
                    : "scheduledChild: " + scheduledChild
                    + " td.getScheduledChild(): " + td.getScheduledChild()
                    + " numChildrenScheduled: " + numScheduledChildren
                    + " td.getNumScheduledChildren: " + td.getNumScheduledChildren();
            // An O parent must still have the version read earlier now that its child is locked.
            // If not, the child is released, unless its slot is P, and the descend restarts.
            if (td.currentLockMode == LockMode.O) {
                assert td.getNumScheduledChildren() <= 1;
                final int currentVersion = td.store.getVersion(td.getRef(), txn);
                if (numScheduledChildren > 0) {
                    if (currentVersion != td.version) {
                        if (Debug.isDebug())
                            record(1, "ConcurrentSchedulerTask", "lockCouple", "RETRY ref: %s - retrying. taskData.version: %s currentVersion: %s", td.getRef(), td.version, currentVersion);
                        if (td.getLock(scheduledChild) != LockMode.P) {
                            unlockNoSiblings(td.store, td.getRef(scheduledChild), LockMode.S);
                        }
                        record(1, "ConcurrentSchedulerTask", "lockCouple", "RETRY");
                        Retry.retry();
                    }
                }
            }

            // The descend bifurcates when asked to, or when it splits into several children or
            // reaches a data child, unless the descriptor already carries the bifurcated flag. A
            // job keeping its transaction open also keeps this parent locked.
            if (!joinedTree && !parentOd.isBifurcated()) {
                if (td.requestBifurcate
                        || numScheduledChildren > 1
                        || (numScheduledChildren == 1
                        && td.isData(scheduledChild))) {
                    getJob().setBifurcation(this);
                    if (getJob().isKeepTransactionOpen())
                        unlockParent = false;
                }
            }
            if (unlockParent)
                unlock(td);
        }

        /**
         * Deferred locking: the parent is not unlocked here, and its lock count grows by the
         * number of children plus one for a rescheduled op. Each child lowers it after locking
         * itself in prepareCont. For example, 3 children and a reschedule add 4. A parent with
         * nothing scheduled is released at once unless it is O or itself rescheduled.
         */
        private <Ref> void prepareDeferredLocking(TaskData<Ref> td) {
            record(1, "ConcurrentSchedulerTask", "prepareDeferredLocking", "");
            assert DEFERRED_LOCKING();
            final OpDescriptor<Ref> parentOd = td.getOd();
            assert parentOd != null;
            assert !parentOd.isData();
            final boolean joinedTree = td != taskData;

            if (td.currentLockMode == LockMode.P)
                finalizeLock(td.store, td, LockMode.S);
            int numScheduledChildren = td.getNumScheduledChildren();

            // A rescheduled descriptor shares the count of the first pass on this node and lowers
            // it for itself at the end.
            if (parentOd.isRescheduled())
                td.lockCounter = parentOd.getParentLockCounter();
            if (numScheduledChildren > 0 | td.rescheduleOp != null) {
                executor.addLockCounter(td.makeOrGetLockCounter(), td.getRef(), td.currentLockMode, txn, numScheduledChildren + (td.rescheduleOp != null ? 1 : 0));
                assert !parentOd.isRescheduled() || td.lockCounter == parentOd.parentLockCounter;
                if (Debug.isDebug())
                    record(1, "ConcurrentSchedulerTask", "prepareDeferredLocking", "Increased lock counter for %s by %s", td.getRef(), numScheduledChildren + (td.rescheduleOp != null ? 1 : 0));

                // bifurcation
                if (!joinedTree && !parentOd.isBifurcated()) {
                    if (numScheduledChildren > 1
                            || ((numScheduledChildren == 1
                            && td.isData(td.getScheduledChild()))))
                        getJob().setBifurcation(this);
                }
            } else if (td.currentLockMode != LockMode.O & !parentOd.isRescheduled())
                unlock(td);

            if (parentOd.isRescheduled()) {
                record(1, "ConcurrentSchedulerTask", "prepareDeferredLocking", "Decrementing counter for rescheduled op on %s", td.getRef());
                decrementParentLock(parentOd, td.store);
            }
        }

        /**
         * Locks the child's siblings in X and propagates the child into the parent during the
         * descend. A nonzero change means the parent changed. The locks on slots 0 to i are
         * released, the slots are reset except for ops the tree keeps, and slot i's op is undone,
         * leaving the caller to rerun the operation.
         */
        private int propagateInDescend(TaskData<R> td, R childRef, int i, Object op) {
            final Node<R, ?> node = (Node<R, ?>) td.getObj();
            final Node<R, ?> childNode = (Node<R, ?>) td.store.get(childRef, txn);
            lockSiblings(td.store, childNode, LockMode.X);

            R[] refsForAssertion = null;
            // putLock asserts that this flag is off, so nothing may be scheduled into this task
            // data while postLockChild runs.
            td.inLockCouplePostLockChild = true;
            int change = postLockChild(childRef, td.getRef(), true);
            td.inLockCouplePostLockChild = false;
            record(1, "ConcurrentScheduler", "propagateInDescend", "change = %s.", change);
            if (change != 0) {
                record(1, "ConcurrentScheduler", "propagateInDescend", "retrying");
                undoLocks(td, i);
                td.resetAllOps();

                undoOps(td, i, node);
            }

            if (td.refs != null) {
                refsForAssertion = td.refs;
            }
            assert verifyNodeChildren(node, refsForAssertion);
            assert childNode.getRightLink() == null : "hmmm... this happens sometimes";
            return change;
        }

        /**
         * The tree decides whether slot i's op is dropped and which ops to undo. A dropped op
         * clears the slot's data, lowers the count and resets scheduledChild, and the collected
         * ops are undone on the parent node.
         */
        private <T> void undoOps(TaskData<R> td, int i, Node<R, T> node) {
            final Object op = td.ops[i];
            if (op == null)
                return;
            final ArrayList<Operation<R, T>> opsToUndo = new ArrayList<Operation<R, T>>();
            if (this.<T>getTree().undoOps(this, op, opsToUndo)) {
                td.ops[i] = null;
                td.numScheduledChildren--;
                td.scheduledChild = -1;
                td.clearNodeData(i);
            }
            for (Operation<R, T> d : opsToUndo)
                d.undo(this, node);
        }

        /**
         * The bound is inclusive, so slot lastIndex is released too. Slots never acquired or
         * still provisional are skipped; an X slot releases its siblings as well.
         */
        private <Ref> void undoLocks(TaskData<Ref> td, int lastIndex) {
            for (int j = 0; j <= lastIndex; j++) {
                Ref undoRef = td.getRef(j);
                if (td.ops[j] == null || td.isProvisionalLock(j))
                    continue;

                final LockMode lm = td.getLocked(j);
                if (lm != null) {
                    // X slots are released with their siblings (none for data). Other modes
                    // release only the child itself, matching how lockCouple and
                    // propagateInDescend took them.
                    if (lm == LockMode.X)
                        unlock(td.store, undoRef, lm, td.isData(j));
                    else
                        unlockNoSiblings(td.store, undoRef, lm);
                }
            }
        }

        private R[] captureNodeChildren(Node<R, ?> node) {
            final int numChildren = node.getNumChildren(this);
            final R[] refs = (R[]) new Object[numChildren];
            for (int i = 0; i < numChildren; i++)
                refs[i] = node.getChild(this, i);
            return refs;
        }

        /**
         * Used only inside assert. It compares the positions present in both, skipping nulls, and
         * fails on any child that changed.
         */
        private boolean verifyNodeChildren(Node<R, ?> node, R[] refs) {
            if (refs == null)
                return true;
            final int numChildren = node.getNumChildren(this);
            for (int i = 0; i < refs.length && i < numChildren; i++)
                if (refs[i] != null && node.getChild(this, i) != null && !Objects.equal(node.getChild(this, i), refs[i])) {
                    if (Debug.isDebug())
                        record(1, "ConcurrentTask", "verifyNodeChildren", "Change in index %d of %s - prev: %s, now: %s (op: %s)", i, this, refs[i], node.getChild(this, i), taskData.ops[i]);
                    return false;
                }
            return true;
        }

        /**
         * Turns an optimistic read into a P hold. The node and its siblings are locked in S and
         * the version is reread under the lock. A different version releases them and restarts the
         * descend. Exceptions thrown while locking are wrapped in an Error.
         */
        protected <Ref> void turnOtoS(TaskData<Ref> td) {
            record(1, "ConcurrentScheduler", "turnOtoS", "ref: %s", td.getRef());
            reachedExecutionPoint(EP_BEFORE_LOCK);
            final int currentVersion;
            try {
                lock(td.store, td.getRef(), LockMode.S, false);
                currentVersion = td.store.getVersionLocked(td.getRef(), txn);
            } catch (Exception e) {
                throw new Error("Cannot handle exception here", e);
            }
            reachedExecutionPoint(EP_AFTER_LOCK);
            if (currentVersion != td.version) {
                if (Debug.isDebug())
                    record(1, "ConcurrentScheduler", "turnOtoS", "ref: %s - retrying. taskData.version: %s currentVersion: %s", td.getRef(), td.version, currentVersion);
                unlock(td.store, td.getRef(), LockMode.S, false);
                record(1, "ConcurrentScheduler", "turnOtoS", "RETRY");
                Retry.retry();
            }
            td.currentLockMode = LockMode.P;
        }

        /**
         * A park while locking empties the slots, so the rerun schedules from scratch.
         */
        public void turnOToS() {
            try {
                if (taskData.currentLockMode == LockMode.O)
                    turnOtoS(taskData);
            } catch (ParkableForkJoinTask.Park p) {
                taskData.resetAllOps();
                throw p;
            }
        }

        /**
         * Exceptions become InternalException. Retry is an Error, so it passes through unwrapped.
         */
        @Override
        public boolean finalizeLock(LockMode lockMode) {
            try {
                return finalizeLock(taskData.store, taskData, lockMode);
            } catch (Exception e) {
                throw new InternalException(e);
            }
        }

        public LockMode getCurrentLockMode() {
            return taskData.currentLockMode;
        }

        public R getRef() {
            return taskData.ref;
        }

        private <Ref> boolean isDataP(OpDescriptor<Ref> od) {
            return od.isData() & (od.lockMode == LockMode.P) & (od.parentLockMode == LockMode.X);
        }

        /**
         * Settles a provisional or optimistic lock to S or X. Every normal return gives false;
         * whenever retry is set, it throws Retry so the operation reruns under the new lock. S to
         * X is refused, and an already final lock or an unchanged mode is left alone, as is O to
         * S. X to S downgrades, and the root going to X is relocked from the top. Any other node
         * is locked in X and its version compared.
         */
        private <Ref> boolean finalizeLock(DbStore<Ref, Txn> store, TaskData<Ref> td, LockMode lockMode) {
            assert lockMode != null && lockMode != LockMode.P && lockMode != LockMode.O;
            if (td.currentLockMode == LockMode.S && lockMode == LockMode.X) {
                throw new RuntimeException("Cannot upgrade lock");
            }
            if ((td.getOd().lockMode != LockMode.P && td.getOd().lockMode != LockMode.O) || lockMode == td.currentLockMode) {
                return false;
            }

            if (lockMode == LockMode.S && td.currentLockMode == LockMode.O)
                return false;

            if (!unlockData)
                throw new IllegalStateException("Cannot call finalizeLock after dontUnlockData.");
            final OpDescriptor<Ref> od = td.getOd();
            assert od != null;
            record(1, "ConcurrentScheduler", "finalizeLock", "finalizing lock for ref %s, lockMode: %s", td.getRef(), lockMode);
            Ref ref = td.getRef();
            final boolean isRoot = od.isRoot();
            boolean retry = false;
            boolean upgrade = false;
            // Downgrades from X, including the X that a P data item under an X parent already
            // holds. Composite operations keep their X.
            if ((lockMode == LockMode.S) & (td.currentLockMode == LockMode.X || isDataP(od))) {
                // downgrade
                assert store.amHoldingX(ref, txn);
                if (!(od.op instanceof CompositeOperation)) {
                    record(1, "ConcurrentScheduler", "finalizeLock", "downgrading from X to S");
                    downgrade(store, ref, od.isData());
                    td.currentLockMode = lockMode;
                }
                return false;
            }
            // The root is released and found again under X because it may have changed; the rerun
            // then works on the node found.
            if (isRoot && lockMode == LockMode.X && td.currentLockMode != LockMode.X) {
                record(1, "ConcurrentScheduler", "finalizeLock", "root.  unlocking %s", ref);
                if (td.currentLockMode != LockMode.O)
                    unlock(store, ref, LockMode.S, false);
                reachedExecutionPoint(EP_BEFORE_FINALIZE_LOCK);
                getRootAndLock(td, LockMode.X);
                reachedExecutionPoint(EP_AFTER_FINALIZE_LOCK_SIBLINGS);
                verifyNodeInvariants((Node<R, ?>) td.getObj(), null, null, false);
                record(1, "ConcurrentScheduler", "finalizeLock", "root. set ref to %s", td.getRef());
                retry = true;
            } else {
                assert (lockMode != td.currentLockMode);
                // Data under P with an X parent already holds X, so nothing is locked.
                if (lockMode == LockMode.X & isDataP(od))
                    upgrade = false;
                else if (lockMode == LockMode.X & td.currentLockMode != LockMode.X) {
                    final LockMode currentLockMode = td.currentLockMode;
                    if (currentLockMode == LockMode.P) { // if there's an actual lock, we must release it
                        if (OPTIMISTIC_LOCKING()) {
                            // The version is read under the S lock before that lock is released,
                            // so a change made between the release and the X lock shows up as a
                            // mismatch.
                            td.setVersion(td.store.getVersionLocked(ref, txn));
                        }
                        unlock(store, ref, LockMode.S, false);
                        td.currentLockMode = null;
                    }
                    reachedExecutionPoint(EP_BEFORE_FINALIZE_LOCK);
                    lockNoSiblings(store, ref, LockMode.X);
                    upgrade = true;
                    // Without optimistic versions a change cannot be detected, so the operation
                    // always reruns after the upgrade.
                    if (OPTIMISTIC_LOCKING()) {
                        int currentVersion = td.store.getVersionLocked(ref, txn);
                        if (Debug.isDebug())
                            record(1, "ConcurrentScheduler", "finalizeLock", "ref: %s taskData.version: %s currentVersion: %s", td.getRef(), td.getVersion(), currentVersion);
                        retry = currentVersion != td.getVersion();
                    } else
                        retry = true;
                    // With an O node or an O parent, the descend restarts instead of rerunning.
                    // The new X lock is released and the parent count is left as it is.
                    if (retry && (currentLockMode == LockMode.O || td.getOd().parentLockMode == LockMode.O)) {
                        record(1, "ConcurrentScheduler", "finalizeLock", "ref: %s currentLockMode == O and retrying.", td.getRef());
                        unlockNoSiblings(store, ref, LockMode.X);
                        record(1, "ConcurrentScheduler", "finalizeLock", "RETRY");
                        Retry.retry();
                    }
                } else
                    upgrade = false;

                // An O parent took no count, and the root has no parent.
                if (!isRoot & td.getOd().parentLockMode != LockMode.O)
                    decrementParentLock(od, store);
                reachedExecutionPoint(EP_AFTER_FINALIZE_LOCK);
                if (upgrade)
                    lockSiblings(store, (Node<Ref, ?>) td.getObj(), LockMode.X);
                reachedExecutionPoint(EP_AFTER_FINALIZE_LOCK_SIBLINGS);
            }
            td.currentLockMode = lockMode;
            if (retry)
                Retry.retry();
            return retry;
        }

        <Ref> void unlock(TaskData<Ref> td) {
            // A P lock must be settled before release, and an X node runs beforeUnlockX first.
            final LockMode lockMode = td.currentLockMode;
            assert lockMode != LockMode.P;
            final OpDescriptor<Ref> od = td.getOd();
            record(1, "ConcurrentScheduler", "unlock(TaskData)", "unlock ref: %s", td.getRef());
            if (!od.isData() && lockMode == LockMode.X)
                beforeUnlockX(taskData);
            unlock(td.store, td.getRef(), lockMode, od.isData());
        }

        <Ref> void decrementParentLock(OpDescriptor<Ref> od, DbStore<Ref, Txn> store) {
            record(1, "ConcurrentScheduler", "decrementParentLock", "decrementing parentLock. parent: %s", od.parentRef);
            assert od.parentLockMode != LockMode.P;
            assert od.parentLockMode != LockMode.X || store == getStore();
            // The executor owns the counter that the descriptor's parentLockCounter refers to.
            executor.decrementParentLock((ConcurrentSchedulerTask<Ref, Txn>) (ConcurrentSchedulerTask) this, od, store);
        }

        /**
         * A P data item under an X parent already holds X. Finalizing records X and lowers the
         * parent count before the release.
         */
        private <Ref> void unlockData(TaskData<Ref> td) {
            if (td.currentLockMode == LockMode.P) {
                assert td.getOd().parentLockMode == LockMode.X;
                finalizeLock(td.store, td, LockMode.X);
            }
            unlock(td);
        }

        protected void submitTasks(Collection<? extends OpDescriptor<R>> ods) {
            record(1, "ConcurrentSchedulerTask", "submitTasks", "submitting ods");
            executor.submitTasks(this, ods);
        }

        protected void submitPropagate(PropagateJob<R, Txn> pt) {
            record(1, "ConcurrentSchedulerTask", "submitPropagate", "submitting %s", pt);
            // Goes through scheduler.execute, so the propagate job is counted as pending.
            getScheduler().execute(pt);
        }

        @Override
        public <T> Node<R, T> createNode() {
            // New nodes and data are locked in X by this transaction as soon as they are created.
            Node<R, T> node = super.createNode();
            lockNoSiblings(node.getRef(), LockMode.X);
            return node;
        }

        @Override
        public <T> Data<R, T> createData(T obj) {
            Data<R, T> data = super.createData(obj);
            lockNoSiblings(data.getRef(), LockMode.X);
            return data;
        }

        private void postWrite(TaskData<R> td) {
            final Node<R, ?> node = (Node<R, ?>) td.getObj();
            record(1, "ConcurrentScheduler", "postWrite", "calling postWrite on %s", node.getRef());
            node.postWrite(this);
        }

        private void beforeUnlockX(TaskData<R> td) {
            final Node<R, ?> node = (Node<R, ?>) td.getObj();
            final OpDescriptor<R> od = td.getOd();
            // Uses the descriptor's parent ref and child info for the invariant check.
            beforeUnlockX(node, od.parentRef, od.childInParent, true);
        }

        void beforeUnlockParentX(OpDescriptor<R> childOd) {
            final Node<R, ?> node = (Node<R, ?>) getStore().get(childOd.parentRef, txn);
            if (node.hasData(this))
                node.postWrite(this);
            beforeUnlockX(node, null, null, true);
        }

        private void beforeUnlockX(Node<R, ?> node, R parentRef, Object childInParent, boolean postWrite) {
            record(1, "ConcurrentScheduler", "beforeUnlockX", "calling beforeUnlockX on %s", node.getRef());
            node.beforeUnlockX(this);
            verifyNodeInvariants(node, parentRef, childInParent, postWrite);
        }

        /**
         * Takes X on the parent the store reports and then on the child, and rechecks the child's
         * parent under both locks; if it changed, both are released and the loop tries again. A
         * deleted child returns null. A parent's siblings are locked and the parent becomes the
         * task's current X descriptor, staying locked for handleTasks. The child is propagated and
         * released here.
         */
        @Override
        public R propagate(final R child) {
            try {
                record(1, "ConcurrentScheduler", "propagate", "propagate child %s", child);
                AbstractReferencedObject<R> c = null;
                while (true) {
                    final R parent = getStore().getParent(child);
                    record(1, "ConcurrentScheduler", "propagate", "parent of child %s is %s", child, parent);
                    if (parent != null)
                        lockNoSiblings(parent, LockMode.X);
                    lockNoSiblings(child, LockMode.X);
                    c = (Node<R, Object>) getStore().get(child, txn);
                    if (c == null || c.isDeleted()) { // child deleted
                        if (parent != null)
                            unlockNoSiblings(getStore(), parent, LockMode.X);
                        unlockNoSiblings(getStore(), child, LockMode.X);
                        record(1, "ConcurrentScheduler", "propagate", "abandoning stale propagate %s -> ?. Child was deleted", child);
                        return null;
                    }
                    // The child may have moved to another parent between reading its parent and
                    // taking the locks.
                    if (!Objects.equal(getStore().getParent(child), parent)) {
                        if (parent != null)
                            unlockNoSiblings(getStore(), parent, LockMode.X);
                        unlockNoSiblings(getStore(), child, LockMode.X);
                        record(1, "ConcurrentScheduler", "propagate", "retrying propagate %s -> %s. child was not found in parent, or parent deleted.", child, parent);
                        continue;
                    }
                    if (parent != null) {
                        final Node<R, ?> p = (Node<R, ?>) getStore().get(parent, txn);
                        assert !(p == null || p.isDeleted());
                        lockSiblings(getStore(), p, LockMode.X);
                        final int entry = p.findEntry(this, child);
                        assert entry >= 0;
                        OpDescriptor<R> od = new OpDescriptor<R>(getJob(), null, parent, LockMode.X, false, (byte) 0);
                        setOd(od);
                    }
                    final boolean isChildData = false;
                    lockSiblings(getStore(), (Node<R, ?>) c, LockMode.X);
                    super.propagate(child, parent);
                    unlock(child, LockMode.X, isChildData);

                    return parent;
                }
            } catch (IKnowWhatImDoing e) {
                throw new AssertionError();
            }
        }

        private <T> PropagateJob<R, Txn> createPropagateJob(TaskData<R> td) {
            final OpDescriptor<R> od = td.getOd();
            // The job carries the node's ref and the level from its descriptor, and compareTo
            // orders jobs by that level.
            return new PropagateJob<R, Txn>(getScheduler().syncFactory.createSync(), getScheduler(), td.getRef(), od.level);
        }

        protected <Ref> Task<Ref> getMyTask(TaskData<Ref> td) {
            return (Task<Ref>) this;
        }

        /**
         * Prefetches a node's contents. With assertions on and before the finalize lock, an S or P
         * node of the primary task data also has its invariants checked.
         */
        protected <Ref> void prefetchAndVerifyInvariants(TaskData<Ref> td) {
            if (!(td.getObj() instanceof Node))
                return;
            final Node node = (Node) td.getObj();
            node.prefetch(-1, true, true);
            if (Debug.isAssertionsEnabled() && getExecutionPoint() <= EP_BEFORE_FINALIZE_LOCK) {
                try {
                    if (td.currentLockMode != LockMode.X
                            && td.currentLockMode != LockMode.O
                            && td == taskData)
                        verifyNodeInvariants(node, td.od.parentRef, td.od.childInParent, false);
                } catch (AssertionError e) {
                    throw e;
                }
            }
        }

        /**
         * Per-task scratch data for the current descriptor: the object, lock mode, version and
         * lock counter, plus one slot per child holding the requested lock and the scheduled ops.
         * With propagation during descend, child refs and data flags are copied into the slots
         * when scheduled, since postLockChild may change the node before the children are
         * submitted.
         */
        protected class TaskData<R> {
            final DbStore<R, Txn> store;

            private OpDescriptor<R> od;
            private R ref;
            private int level;
            private int version;
            private AbstractReferencedObject<R> obj;
            LockMode currentLockMode;
            private Object lockCounter;
            private Node.Iterator<R, ?> nodeIterator;
            private boolean requestBifurcate;
            private boolean bifurcated;
            /**
             * Lock code per slot: 0 empty, 1 S, 2 P, 3 X, 4 O. Bit 128 is set once the lock is
             * actually taken; it is the byte's sign bit, so a locked slot holds a negative value.
             */
            byte[] locks;
            Object[] ops;
            Object rescheduleOp;
            private BitSet dataBits;
            private R[] refs;
            boolean propagate;
            private int numScheduledChildren;
            /**
             * Index of the only scheduled child; -1 when there are none or several.
             */
            private short scheduledChild = -1;
            private Object[] childrenInfo;
            private boolean inLockCouplePostLockChild;

            public TaskData(DbStore<R, Txn> store, int arraySize) {
                this.store = store;
                locks = new byte[arraySize];
                ops = new Object[arraySize];
                if (PROPAGATE_DURING_DESCEND()) {
                    refs = (R[]) new Object[arraySize];
                    dataBits = new BitSet(arraySize);
                    if (Debug.isAssertionsEnabled())
                        childrenInfo = new Object[arraySize];
                }
            }

            public OpDescriptor<R> getOd() {
                return od;
            }

            public int size() {
                return ops.length;
            }

            /**
             * Loads the object for ref and its level (-1 for data or no ref), then clears the
             * slots through cleanHelper.
             */
            public void setRef(R ref) {
                this.ref = ref;
                this.obj = fetchObject();
                if (ref == null) {
                    this.obj = null;
                    this.level = -1;
                } else {
                    this.obj = store.get(ref, txn);
                    if (this.obj instanceof Node) {
                        final Node<R, ?> node = (Node<R, ?>) this.obj;
                        this.level = node.getLevel();
                    } else
                        this.level = -1;
                }

                cleanHelper();
            }

            private AbstractReferencedObject<R> fetchObject() {
                if (ref == null)
                    return null;
                AbstractReferencedObject<R> _obj = store.get(ref, txn);
                if (_obj instanceof Node) {
                    ((Node<R, ?>) _obj).prefetch(-1, true, true);
                }
                return _obj;
            }

            public R getRef() {
                return ref;
            }

            public void setOd(OpDescriptor<R> od) {
                this.od = od;
                if (od != null) {
                    this.currentLockMode = od.lockMode;
                    setRef(od.ref);
                } else {
                    this.currentLockMode = null;
                    setRef(null);
                }
            }

            /**
             * Clears the per-descriptor state. A node with more children than slots gets fresh,
             * already empty arrays and returns early; otherwise the existing arrays are emptied.
             */
            protected void cleanHelper() {
                propagate = false;
                lockCounter = null;
                requestBifurcate = false;
                bifurcated = false;
                numScheduledChildren = 0;
                scheduledChild = -1;

                if (this.obj != null && !od.isData()) {
                    final int num = ((Node) obj).getNumChildren(ConcurrentSchedulerTask.this.getMyTask(this));
                    if (num > size()) {
                        locks = new byte[num];
                        ops = new Object[num];
                        if (PROPAGATE_DURING_DESCEND()) {
                            refs = (R[]) new Object[num];
                            // Setting and then clearing the last bit makes the BitSet large enough
                            // for num bits while leaving every bit clear.
                            dataBits.set(num - 1);
                            dataBits.clear(num - 1);
                            if (Debug.isAssertionsEnabled())
                                childrenInfo = new Object[num];
                        }
                        return;
                    }
                }
                rescheduleOp = null;
                Arrays.fill(ops, null);
                Arrays.fill(locks, (byte) 0);
                if (PROPAGATE_DURING_DESCEND()) {
                    Arrays.fill(refs, null);
                    dataBits.clear();
                }
                if (childrenInfo != null)
                    Arrays.fill(childrenInfo, null);
            }

            public void reset() {
                setRef(this.ref);
            }

            public void clear() {
                cleanHelper();
                setOd(null);
            }

            /**
             * Clears scheduling after a propagation changed the node, keeping only ops the tree
             * says must survive. The kept ops stay at X, are counted again, and get fresh child
             * info.
             */
            public void resetAllOps() {
                propagate = false;
                lockCounter = null;
                requestBifurcate = false;
                bifurcated = false;
                numScheduledChildren = 0;
                scheduledChild = -1;
                rescheduleOp = null;
                for (int i = 0; i < ops.length; i++) {
                    final Object op = ops[i];
                    if (op != null) {
                        if (getTree().shouldntResetOnPropagation(op)) {
                            assert getLock(i) == LockMode.X;
                            locks[i] = lockToByte(LockMode.X);
                            numScheduledChildren++;
                            scheduledChild = numScheduledChildren == 1 ? (short) i : (short) -1;

                            if (childrenInfo != null) {
                                final Node<R, ?> node = (Node<R, ?>) obj;
                                final R _ref = node.getChild(ConcurrentSchedulerTask.this.getMyTask(this), i);
                                assert _ref == null || _ref.equals(refs[i]);

                                final Object info = ((Node) obj).getChildInfoForVerification(ConcurrentSchedulerTask.this.getMyTask(this), i);
                                childrenInfo[i] = info;
                            }
                        } else {
                            ops[i] = null;
                            locks[i] = 0;
                            if (refs != null) {
                                refs[i] = null;
                                if (childrenInfo != null)
                                    childrenInfo[i] = null;
                            }
                        }
                        assert !(ops[i] instanceof List) || !((List<?>) ops[i]).isEmpty();
                    }
                }
                if (obj != null && !od.isData())
                    ensureSufficientSize();
            }

            /**
             * Grows the arrays to M times the sibling count the node reports, copying the existing
             * slots; for example, M 16 and 3 siblings give 48. The arrays never shrink, and the
             * BitSet grows on its own.
             */
            void ensureSufficientSize() {
                Node node = (Node) obj;
                final int newSize = node.M() * node.getNumSiblings(ConcurrentSchedulerTask.this.getMyTask(this));
                int oldSize = size();
                if (newSize > size()) {
                    byte[] newLocks = new byte[newSize];
                    System.arraycopy(locks, 0, newLocks, 0, oldSize);
                    locks = newLocks;
                    Object[] newOps = new Object[newSize];
                    System.arraycopy(ops, 0, newOps, 0, oldSize);
                    ops = newOps;
                    if (PROPAGATE_DURING_DESCEND()) {
                        R[] newRefs = (R[]) new Object[newSize];
                        System.arraycopy(refs, 0, newRefs, 0, oldSize);
                        refs = newRefs;

                        if (childrenInfo != null) {
                            Object[] newChildrenInfo = new Object[newSize];
                            System.arraycopy(childrenInfo, 0, newChildrenInfo, 0, oldSize);
                            childrenInfo = newChildrenInfo;
                        }
                    }
                }
            }

            /**
             * Read from the node, or from the copied bit under propagation during descend.
             */
            public boolean isData(int index) {
                return !PROPAGATE_DURING_DESCEND()
                        ? ((Node<R, ?>) obj).isData(ConcurrentSchedulerTask.this.getMyTask(this), index)
                        : dataBits.get(index);
            }

            public R getRef(int index) {
                return !PROPAGATE_DURING_DESCEND()
                        ? ((Node<R, ?>) obj).getChild(ConcurrentSchedulerTask.this.getMyTask(this), index)
                        : refs[index];
            }

            public Object getChildInfo(int index) {
                return !PROPAGATE_DURING_DESCEND()
                        ? ((Node<R, ?>) obj).getChildInfoForVerification(ConcurrentSchedulerTask.this.getMyTask(this), index)
                        : childrenInfo[index];
            }

            public int getNumScheduledChildren() {
                return numScheduledChildren;
            }

            public int getScheduledChild() {
                return scheduledChild;
            }

            /**
             * Codes 1 to 4 map to S, P, X and O. Any other value, including 0, is an
             * AssertionError.
             */
            private LockMode byteToLock(byte lock) {
                switch (lock) {
                    case 1:
                        return LockMode.S;
                    case 2:
                        return LockMode.P;
                    case 3:
                        return LockMode.X;
                    case 4:
                        return LockMode.O;
                    default:
                        throw new AssertionError();
                }
            }

            private byte lockToByte(LockMode lock) {
                switch (lock) {
                    case S:
                        return 1;
                    case P:
                        return 2;
                    case X:
                        return 3;
                    case O:
                        return 4;
                    default:
                        throw new AssertionError();
                }
            }

            public LockMode getLock(int index) {
                byte lock = locks[index];
                // Masks off the locked bit.
                lock &= 127;
                return byteToLock(lock);
            }

            /**
             * Only raises a slot's lock, with two exceptions. Scheduling S on an S slot makes it
             * P, so two S requests become P. For a data child of an X node, P replaces whatever is
             * there and a P slot ignores later requests, so X then P and P then X both leave P.
             */
            public void putLock(int index, LockMode lock) {
                assert (lock != LockMode.O) || (byteToLock(locks[index]) != LockMode.X);

                assert !inLockCouplePostLockChild;
                final byte l = lockToByte(lock);

                if (isData(index) & (currentLockMode == LockMode.X)) {
                    if (lock == LockMode.P) {
                        locks[index] = l;
                        return;
                    } else if (locks[index] == 2)
                        return;
                }
                if (locks[index] < l)
                    locks[index] = l;
                else if (locks[index] == 1) {
                    assert l == 1;
                    locks[index] = 2;
                }
            }

            public void markLocked(int index) {
                // Sets the locked bit, which turns the byte value negative.
                locks[index] |= 128;
            }

            public boolean isMarkLocked(int index) {
                return (locks[index] & 128) != 0;
            }

            /**
             * Returns null while the lock has not been taken, and otherwise the code without the
             * marker bit.
             */
            public LockMode getLocked(int index) {
                byte lock = locks[index];
                if ((lock & 128) == 0)
                    return null;
                lock ^= 128;
                return byteToLock(lock);
            }

            /**
             * Exactly code 2 with no marker; a P slot that has already been locked is not
             * provisional.
             */
            public boolean isProvisionalLock(int index) {
                return locks[index] == 2;
            }

            /**
             * Copies the child's data flag, ref and, under assertions, its verification info into
             * the slot. A ref already stored there must match.
             */
            private void copyNodeData(int index) {
                final Node<R, ?> node = (Node<R, ?>) obj;
                dataBits.set(index, node.isData(ConcurrentSchedulerTask.this.getMyTask(this), index));

                R _ref = node.getChild(ConcurrentSchedulerTask.this.getMyTask(this), index);
                assert refs[index] == null || refs[index].equals(_ref) : "refs[" + index + "]: " + refs[index] + " _ref: " + _ref;
                refs[index] = _ref;

                if (childrenInfo != null) {
                    final Object info = node.getChildInfoForVerification(ConcurrentSchedulerTask.this.getMyTask(this), index);
                    childrenInfo[index] = info;
                }
            }

            private void clearNodeData(int index) {
                refs[index] = null;
                if (childrenInfo != null)
                    childrenInfo[index] = null;
            }

            /**
             * Grows the arrays if needed and counts the child the first time its slot gets an op.
             * It then merges the lock mode, combines ops scheduled on the same slot, and copies
             * the child's data under propagation during descend.
             */
            public void add(int index, Operation op, LockMode lockMode) {
                if (index >= size())
                    ensureSufficientSize();

                final Object curOp = ops[index];
                assert !(ops[index] instanceof List) || !((List<?>) ops[index]).isEmpty();

                if (curOp == null) {
                    numScheduledChildren++;
                    scheduledChild = (numScheduledChildren == 1) ? (short) index : -1;
                }
                putLock(index, lockMode);
                ops[index] = curOp == null ? op : combineOps(curOp, op);
                if (PROPAGATE_DURING_DESCEND())
                    copyNodeData(index);
            }

            public void addReschedule(Operation op) {
                rescheduleOp = rescheduleOp == null ? op : combineOps(rescheduleOp, op);
            }

            public void clear(int index) {
                locks[index] = 0;
                ops[index] = null;
                if (PROPAGATE_DURING_DESCEND())
                    clearNodeData(index);
            }

            public int getVersion() {
                return version;
            }

            public void setVersion(int version) {
                this.version = version;
            }

            /**
             * One op stays as it is, a second makes a List of two, and further ops are appended to
             * that List in place.
             */
            private Object combineOps(Object op1, Object op2) {
                assert op2 != null;
                if (op1 == null)
                    return op2;
                if (op1 instanceof List) {
                    ((List<Object>) op1).add(op2);
                    return op1;
                }
                final List<Operation> _ops = new ArrayList<Operation>();
                _ops.add((Operation) op1);
                _ops.add((Operation) op2);
                return _ops;
            }

            public void setBifurated() {
                this.bifurcated = true;
            }

            /**
             * Created on first use by the executor for the current ref and mode; cleanHelper drops
             * it before the next descriptor.
             */
            public Object makeOrGetLockCounter() {
                if (lockCounter == null)
                    lockCounter = executor.makeLockCounter(ref, currentLockMode, txn);
                return lockCounter;
            }

            protected int countTasks() {
                int count = 0;
                for (int i = 0; i < size(); i++)
                    if (ops[i] != null) {
                        count++;
                    }
                return count;
            }

            public AbstractReferencedObject<R> getObj() {
                return obj;
            }

            private Node.Iterator<R, ?> getNodeIterator(int startIndex) {
                if (nodeIterator != null)
                    nodeIterator.reset((Node<R, ?>) obj, startIndex);
                else
                    nodeIterator = ((Node<R, ?>) obj).iterator(ConcurrentSchedulerTask.this.getMyTask(this), startIndex);
                return nodeIterator;
            }

            /**
             * Builds a child descriptor that remembers this node's ref, lock mode, lock counter
             * and version, which the child needs to lower the count or check the version. Its
             * level is one below this node's, and the bifurcated flag and the retries are
             * inherited.
             */
            OpDescriptor<R> createOpDescriptor(int index) {
                final OpDescriptor<R> parent = getOd();
                R parentRef = null;
                LockMode parentLockMode = null;
                Object parentLockCounter = null;
                int parentVersion = -1;
                int _level = -1;
                if (parent != null) {
                    _level = level - 1;
                    parentRef = getRef();
                    parentLockMode = currentLockMode;
                    parentLockCounter = lockCounter;
                    parentVersion = version;
                }

                final Object op1 = ops[index];
                final co.paralleluniverse.db.tree.Scheduler.Operation op = getTree().combineOps(op1);

                final R _ref = getRef(index);
                assert _ref != null;

                final LockMode lockMode = getLock(index);
                final boolean isData = isData(index);
                final boolean isBifurcated = parent != null && (parent.isBifurcated() | this.bifurcated);
                final Object childInParent;
                if (Debug.isAssertionsEnabled())
                    childInParent = getChildInfo(index);
                else
                    childInParent = null;

                return createOpDescriptor(parentRef, parentLockMode, parentLockCounter, parentVersion, op, _ref, lockMode, isBifurcated, isData, _level, parent != null ? parent.retries : (byte) 0, childInParent);
            }

            /**
             * Built like a child descriptor, but for this node itself, so ref equals parentRef and
             * the lock mode is the node's current one.
             */
            OpDescriptor<R> createRescheduleOpDescriptor() {
                final OpDescriptor<R> parent = getOd();
                R parentRef = null;
                LockMode parentLockMode = null;
                Object parentLockCounter = null;
                int parentVersion = -1;
                int _level = -1;
                if (parent != null) {
                    _level = level - 1;
                    parentRef = getRef();
                    parentLockMode = currentLockMode;
                    parentLockCounter = lockCounter;
                    parentVersion = version;
                }

                final Object op1 = rescheduleOp;
                final co.paralleluniverse.db.tree.Scheduler.Operation op = getTree().combineOps(op1);

                final R _ref = ref;
                assert _ref != null;

                final LockMode lockMode = currentLockMode;
                final boolean isData = false;
                final boolean isBifurcated = parent != null && (parent.isBifurcated() | this.bifurcated);
                final Object childInParent = null;

                return createOpDescriptor(parentRef, parentLockMode, parentLockCounter, parentVersion, op, _ref, lockMode, isBifurcated, false, _level, parent != null ? parent.retries : (byte) 0, childInParent);
            }

            OpDescriptor<R> createOpDescriptor(R parentRef, LockMode parentLockMode, Object parentLockCounter, int parentVersion, Operation op, R ref, LockMode lockMode, boolean isBifurcated, boolean isData, int level, byte retries, Object childInParent) {
                return new OpDescriptor<R>(getJob(), parentRef, parentLockMode, parentLockCounter, parentVersion, op, ref, lockMode, isBifurcated, isData, level, false, retries, childInParent);
            }

            /**
             * A live view, not a snapshot: each iteration builds descriptors from the current
             * slots, and size reads the current count.
             */
            public Collection<? extends OpDescriptor<R>> getOds() {
                return new AbstractCollection<OpDescriptor<R>>() {
                    @Override
                    public int size() {
                        return numScheduledChildren + (rescheduleOp != null ? 1 : 0);
                    }

                    @Override
                    public Iterator<OpDescriptor<R>> iterator() {
                        return new Iterator<OpDescriptor<R>>() {
                            // The scheduled slots come first in index order, followed by the
                            // reschedule descriptor.
                            int curIndex = getNext(0);
                            boolean reschedule = rescheduleOp != null;

                            @Override
                            public boolean hasNext() {
                                return curIndex < ops.length | reschedule;
                            }

                            @Override
                            public OpDescriptor<R> next() {
                                if (!hasNext())
                                    throw new NoSuchElementException();
                                if (curIndex < ops.length) {
                                    int index = curIndex;
                                    curIndex = getNext(curIndex + 1);
                                    return createOpDescriptor(index);
                                } else {
                                    assert reschedule;
                                    reschedule = false;
                                    return createRescheduleOpDescriptor();
                                }
                            }

                            @Override
                            public void remove() {
                                throw new UnsupportedOperationException("Not supported yet.");
                            }

                            int getNext(int i) {
                                while (i < ops.length && ops[i] == null)
                                    i++;
                                return i;
                            }
                        };
                    }
                };
            }
        }
    }

    /**
     * Pairs this tree's task data with taskData2 for the other tree. task2 is a Task over the
     * other store, passed to that tree's node methods; getMyTask picks it for taskData2.
     */
    protected static class JoinTask<R, R2, Txn> extends ConcurrentSchedulerTask<R, Txn> {
        private final TaskData<R2> taskData2;
        private final Task<R2> task2;
        private final boolean sameTree;

        public <T, T2> JoinTask(JoinJob<R, R2, Txn> job, TaskExecutor<R, Txn> executor) {
            super(job, executor);
            this.taskData2 = new TaskData<R2>(job.otherStore, 2 * job.otherTree.M());
            this.task2 = makeOtherTask(job.otherStore, txn);
            // Both sides use the same store when a tree is joined with itself.
            this.sameTree = job.store == job.otherStore;
            assert (Task) getMyTask(taskData) == this && (Task) getMyTask(taskData2) == task2;
        }

        protected JoinTask(JoinTask<R, R2, Txn> task, TaskExecutor<R, Txn> executor) {
            super(task, executor);
            this.taskData2 = new TaskData<R2>(task.taskData2.store, task.taskData2.size());
            this.task2 = makeOtherTask(getJob().otherStore, txn);
            this.sameTree = task.sameTree;
            assert (Task) getMyTask(taskData) == this && (Task) getMyTask(taskData2) == task2;
        }

        @Override
        public final JoinJob<R, R2, Txn> getJob() {
            return (JoinJob<R, R2, Txn>) super.getJob();
        }

        /**
         * Join children are kept as a list of descriptors instead of in the slot arrays, which
         * start at size 0.
         */
        @Override
        TaskData<R> createTaskData(DbStore<R, Txn> store, int arraySize) {
            return new JoinTaskData<R, R2>(store);
        }

        @Override
        protected final <Ref> Task<Ref> getMyTask(TaskData<Ref> td) {
            return (td == taskData) ? (Task<Ref>) this : (Task<Ref>) task2;
        }

        public OpDescriptor<R2> getOtherOd() {
            return taskData2.od;
        }

        public R2 getOtherRef() {
            return taskData2.ref;
        }

        public LockMode getOtherCurrentLockMode() {
            return taskData2.currentLockMode;
        }

        @Override
        public <R2> DbStore<R2, ?> getOtherStore() {
            return (DbStore) getJob().getOtherStore();
        }

        /**
         * Each side is turned to P separately, and a park on one side empties only that side's
         * ops.
         */
        @Override
        public void turnOToS() {
            try {
                if (taskData.currentLockMode == LockMode.O)
                    turnOtoS(taskData);
            } catch (ParkableForkJoinTask.Park p) {
                taskData.resetAllOps();
                throw p;
            }
            try {
                if (taskData2.currentLockMode == LockMode.O)
                    turnOtoS(taskData2);
            } catch (ParkableForkJoinTask.Park p) {
                taskData2.resetAllOps();
                throw p;
            }
        }

        /**
         * Keeps both data items locked and returns the join descriptor for a later
         * unlockData(Object).
         */
        @Override
        public Object dontUnlockData() {
            assert taskData.getObj() instanceof Data;
            assert taskData2.getObj() instanceof Data;
            unlockData = false;
            return (JoinOpDescriptor<R, R2>) taskData.od;
        }

        public <T, T2> Pair<Data<R, T>, Data<R2, T2>> getPairFromDescriptor(Object descriptor) {
            final JoinOpDescriptor<R, R2> jod = (JoinOpDescriptor<R, R2>) descriptor;
            final Data<R, T> data1 = (Data<R, T>) getJob().store.get(jod.ref, txn);
            final Data<R2, T2> data2 = (Data<R2, T2>) getJob().otherStore.get(jod.other.ref, txn);
            return new Pair<Data<R, T>, Data<R2, T2>>(data1, data2);
        }

        /**
         * Only S is supported, and both items are released.
         */
        @Override
        public void unlockData(Object descriptor) {
            final JoinOpDescriptor<R, R2> jod = (JoinOpDescriptor<R, R2>) descriptor;
            assert (jod.lockMode == LockMode.S) & (jod.other.lockMode == LockMode.S);
            final Data<R, ?> data1 = (Data<R, ?>) getJob().store.get(jod.ref, txn);
            final Data<R2, ?> data2 = (Data<R2, ?>) getJob().otherStore.get(jod.other.ref, txn);
            unlock(getJob().store, jod.ref, jod.lockMode, true);
            unlock(getJob().otherStore, jod.other.ref, jod.other.lockMode, true);
        }

        @Override
        public <R2, T2> Node.Iterator<R2, T2> joinNodeIterator(int startIndex) {
            return (Node.Iterator) taskData2.getNodeIterator(startIndex);
        }

        @Override
        public <T> void schedule(Node<R, T> node, int index, LockMode lockMode, Operation<R, T> op) {
            throw new UnsupportedOperationException("This join-task cannot schedule a non-join op");
        }

        /**
         * Builds a descriptor pair for a child of each side. A data object passed in stands for
         * itself at index 0 and is already locked. A node passes its child at the index, not yet
         * locked. Only S locks are supported, and the lock counter is attached only under deferred
         * locking.
         */
        @Override
        public <T, _R2, T2> void scheduleJoin(AbstractReferencedObject<R> obj1, int index1, LockMode lockMode1, AbstractReferencedObject<_R2> obj2, int index2, LockMode lockMode2, JoinOperation<R, T, _R2, T2> op) {
            assert !isBanSchedule();
            assert taskData.getOd() == null || (obj1 == taskData.getObj() && obj2 == taskData2.getObj());
            assert obj1 instanceof Node<?, ?> || index1 == 0;
            assert obj2 instanceof Node<?, ?> || index2 == 0;
            record(1, "ConcurrentScheduler.JoinTask", "scheduleJoin", "scheduling index1: %s, lockMode1: %s, index2: %s, lockMode2: %s op: %s", index1, lockMode1, index2, lockMode2, op);

            final R ref1;
            final R parentRef1;
            final int parentVersion1;
            final boolean isData1;
            final boolean isLocked1;
            if (obj1 instanceof Node<?, ?>) {
                ref1 = ((Node<R, ?>) obj1).getChild(this, index1);
                parentRef1 = taskData.ref;
                parentVersion1 = this.taskData.getVersion();
                isData1 = ((Node<R, ?>) obj1).isData(this, index1);
                isLocked1 = false;
            } else {
                ref1 = obj1.getRef();
                parentRef1 = taskData.ref;
                parentVersion1 = this.taskData.getVersion();
                isData1 = true;
                isLocked1 = true;
            }
            final R2 ref2;
            final R2 parentRef2;
            final LockMode parentLockMode2;
            final int parentVersion2;
            final boolean isData2;
            final boolean isLocked2;
            if (obj2 instanceof Node<?, ?>) {
                ref2 = ((Node<R2, ?>) obj2).getChild(task2, index2);
                parentRef2 = taskData2.ref;
                parentLockMode2 = taskData2.currentLockMode;
                parentVersion2 = this.taskData2.getVersion();
                isData2 = ((Node<R2, ?>) obj2).isData(task2, index2);
                isLocked2 = false;
            } else {
                ref2 = (R2) obj2.getRef();
                parentRef2 = taskData2.ref;
                parentLockMode2 = taskData2.currentLockMode;
                parentVersion2 = this.taskData2.getVersion();
                isData2 = true;
                isLocked2 = true;
            }

            assert lockMode1 == LockMode.S : "Only S supported at this time";
            assert lockMode2 == LockMode.S : "Only S supported at this time";

            final boolean isBifurcated1 = false;
            final boolean isBifurcated2 = false;

            final int level1 = !isData1 ? ((Node) obj1).getLevel() : taskData.level - 1;
            final int level2 = !isData2 ? ((Node) obj2).getLevel() : taskData2.level - 1;
            final OpDescriptor<R2> od2 = new OpDescriptor<R2>(null, parentRef2, parentLockMode2, null, parentVersion2, op, ref2, LockMode.S, false, isData2, level2, isLocked2, (byte) 0, null);
            final JoinOpDescriptor<R, R2> od = new JoinOpDescriptor<R, R2>(getJob(), parentRef1, LockMode.S, DEFERRED_LOCKING() ? taskData.makeOrGetLockCounter() : null, parentVersion1, op, ref1, lockMode1, isBifurcated1, isData1, level1, isLocked1, null, od2);
            ((JoinTaskData<R, R2>) taskData).addOd(od);
        }

        /**
         * Join version of prepareCont. For non-root pairs under deferred locking, it locks the
         * first child and then the second and lowers the parent count; a park on the second
         * releases the first. Non-root pairs then get node siblings locked on both sides. Both
         * task data objects are loaded, and root pairs lock both roots.
         */
        @Override
        protected void prepareCont(OpDescriptor<R> od1) {
            unlockData = true;
            final JoinOpDescriptor<R, R2> jod = (JoinOpDescriptor<R, R2>) od1;
            final OpDescriptor<R2> od2 = jod.other;

            if (!od1.isRoot()) {
                int executionPoint = getExecutionPoint();
                if (Debug.isDebug())
                    record(1, "ConcurrentSchedulerJoinTask", "prepareCont", "executionPoint: %d", executionPoint);
                if (DEFERRED_LOCKING()) {
                    if ((executionPoint < EP_AFTER_LOCK) | (executionPoint == EP_BEFORE_FINALIZE_LOCK)) {
                        record(1, "ConcurrentSchedulerJoinTask", "prepareCont", "locking %s %s", od1.lockMode, od1.ref);
                        lockNoSiblings(taskData.store, od1.ref, od1.lockMode);
                        reachedExecutionPoint(1);
                        try {
                            lockNoSiblings(taskData2.store, od2.ref, od2.lockMode);
                        } catch (ParkableForkJoinTask.Park p) {
                            unlockNoSiblings(taskData.store, od1.ref, od1.lockMode);
                            throw p;
                        }
                        assert od1.parentLockMode != LockMode.P && od1.parentLockMode != LockMode.X;
                        record(1, "ConcurrentSchedulerJoinTask", "prepareCont", "decrementing parentLock. parent: %s", od1.parentRef);
                        executor.decrementParentLock(this, od1, od2, getStore());
                    }
                }
                reachedExecutionPoint(EP_AFTER_LOCK);
                if (!od1.isData()) {
                    assert !od1.isLocked();
                    lockSiblings(taskData.store, (Node<R, ?>) taskData.store.get(od1.ref, txn), od1.lockMode == LockMode.X ? LockMode.X : LockMode.S);
                }
                if (!od2.isData()) {
                    assert !od2.isLocked();
                    lockSiblings(taskData2.store, (Node<R2, ?>) taskData2.store.get(od2.ref, txn), od2.lockMode == LockMode.X ? LockMode.X : LockMode.S);
                }
                reachedExecutionPoint(EP_AFTER_LOCK_SIBLINGS);
            }
            taskData.setOd(od1);
            prefetchAndVerifyInvariants(taskData);

            taskData2.setOd(od2);
            prefetchAndVerifyInvariants(taskData2);

            // A side whose ref this transaction already holds in X is recorded as X.
            if (od1.lockMode != LockMode.X && od1.ref != null && taskData.store.amHoldingX(od1.ref, txn))
                taskData.currentLockMode = LockMode.X;
            if (od2.lockMode != LockMode.X && od2.ref != null && taskData2.store.amHoldingX(od2.ref, txn))
                taskData2.currentLockMode = LockMode.X;

            // If the second root lock parks, the first root is released.
            if (od1.isRoot()) {
                getRootAndLock(taskData, od1.lockMode);
                try {
                    getRootAndLock(taskData2, od2.lockMode);
                } catch (ParkableForkJoinTask.Park p) {
                    unlockNoSiblings(taskData.store, taskData.ref, od1.lockMode);
                    throw p;
                }
            }
        }

        /**
         * Data pairs use the data run, and any other pair uses the general run, which is told
         * whether both sides are the same tree.
         */
        @Override
        protected void cont1() {
            if (hasException()) {
                record(1, "ConcurrentScheduler.JoinTask", "cont1", "has exception %s. Aborting ", getJob().getException());
                return;
            }

            JoinOpDescriptor<R, R2> od = (JoinOpDescriptor<R, R2>) taskData.getOd();
            final JoinOperation<R, ?, R2, ?> op = (JoinOperation<R, ?, R2, ?>) od.op;

            if ((Debug.isAssertionsEnabled() && taskData.ref.equals(getJob().startingRef)))
                od.op.assertValidStartingNode((Node<R, ?>) taskData.getObj());

            final R ref1 = taskData.getRef();
            final R2 ref2 = taskData2.getRef();

            final AbstractReferencedObject<R> obj1 = taskData.store.get(ref1, txn);
            final AbstractReferencedObject<R2> obj2 = taskData2.store.get(ref2, txn);

            record(1, "ConcurrentScheduler.JoinTask", "cont1", "running op %s on %s, %s", op, ref1, ref2);
            getScheduler().setCurrentTransaction(getJob());
            try {
                if (obj1 instanceof Data<?, ?> && obj2 instanceof Data<?, ?>)
                    op.run(this, (Data) obj1, (Data) obj2);
                else
                    op.run(this, obj1, obj2, sameTree);
            } finally {
                getScheduler().setCurrentTransaction(null);
            }
        }

        @Override
        public void handleTasks() {
            super.handleTasks();
            taskData2.setOd(null);
        }

        /**
         * With no children, both current objects are released, the other side in S. Without
         * deferred locking, each child pair is locked in S and both parents are released. With
         * deferred locking, the first side's count is raised by the number of pairs.
         */
        @Override
        void handleLocks() {
            final JoinTaskData<R, R2> td = (JoinTaskData<R, R2>) taskData;
            final int childTasks = td.getNumScheduledChildren();
            if (childTasks == 0) {
                unlock(td.store, taskData.getRef(), td.currentLockMode, td.getOd().isData());
                unlock(taskData2.store, taskData2.getRef(), LockMode.S, taskData2.getOd().isData());
            } else if (!DEFERRED_LOCKING()) {
                for (JoinOpDescriptor<R, R2> od : td.ods) {
                    taskData.store.lock(od.ref, LockMode.S, txn);
                    taskData2.store.lock(od.other.ref, LockMode.S, txn);
                }
                unlock(taskData);
                unlock(taskData2);
            } else {
                executor.addLockCounter(taskData.makeOrGetLockCounter(), taskData.getRef(), LockMode.S, txn, childTasks);
            }
        }

        @Override
        void reset() {
            super.reset();
            taskData2.reset();
        }

        /**
         * Child pairs are stored as join descriptors, and the child count is the list size.
         */
        protected class JoinTaskData<R, R2> extends ConcurrentSchedulerTask<R, Txn>.TaskData<R> {
            final List<JoinOpDescriptor> ods = new ArrayList<JoinOpDescriptor>();

            public JoinTaskData(DbStore<R, Txn> store) {
                super(store, 0);
            }

            public void addOd(JoinOpDescriptor<R, R2> od) {
                ods.add(od);
            }

            @Override
            public int getNumScheduledChildren() {
                return ods.size();
            }

            @Override
            public Collection<? extends OpDescriptor<R>> getOds() {
                return (Collection) ods;
            }

            @Override
            protected void cleanHelper() {
                super.cleanHelper();
                ods.clear();
            }
        }

        /**
         * Only get and getVersion work, reading the other store with this transaction; every other
         * method throws.
         */
        private Task<R2> makeOtherTask(final DbStore<R2, Txn> store, final Txn txn) {
            return new Task<R2>(null) {
                @Override
                public AbstractReferencedObject<R2> get(R2 reference) {
                    return store.get(reference, txn);
                }

                @Override
                public int getVersion(R2 ref) {
                    return store.getVersion(ref, txn);
                }

                @Override
                public PerformanceMonitor getMonitor() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public R2 getParent() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <T> void schedulePropagate(Node<R2, T> node) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <T> void schedule(Node<R2, T> node, int index, LockMode lockMode, Operation<R2, T> op) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <T> LockMode isScheduled(Node<R2, T> node, int index) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <T> void deschedule(Node<R2, T> node, int index, R2 dataRef) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <T> void reschedule(Operation<R2, T> op) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <T, _R2, T2> void scheduleJoin(AbstractReferencedObject<R2> obj1, int index1, LockMode lockMode1, AbstractReferencedObject<_R2> obj2, int index2, LockMode lockMode2, JoinOperation<R2, T, _R2, T2> op) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public boolean finalizeLock(LockMode lockMode) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public boolean lockData(R2 ref, int version, LockMode lockMode) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void bifurcate() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void unlockData(R2 ref, LockMode lockMode) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public boolean tryLockNodeXSpecial(R2 ref) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void unlockNodeXSpecial(R2 ref) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void unlockNodeX(R2 ref) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public boolean amHoldingX(R2 ref) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public Object dontUnlockData() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <T> Data<R2, T> getDataFromDescriptor(Object descriptor) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public R2 getParentFromDescriptor(Object descriptor) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void unlockData(Object descriptor) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public R2 propagate(R2 child) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void upgradeAllNodeLocksToX() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <T> Node.Iterator<R2, T> nodeIterator(int startIndex) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <R2, T2> Node.Iterator<R2, T2> joinNodeIterator(int startIndex) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            };
        }
    }

    /**
     * Describes one scheduled step: the target ref, its lock mode and its operation, plus what the
     * step needs from its parent (ref, lock mode, lock counter and version). It is Serializable,
     * and the job field is transient.
     */
    public static class OpDescriptor<R> implements Serializable {
        /**
         * Bit positions within flags for the data, root, bifurcated and locked markers.
         */
        private static final int FLAG_DATA = 7;
        private static final int FLAG_ROOT = 6;
        private static final int FLAG_BIFURCATED = 5;
        private static final int FLAG_LOCKED = 4;

        final transient Object job;
        public final R ref;
        final byte flags;
        /**
         * The constructor narrows level to a byte.
         */
        final byte level;
        final byte retries;

        public final LockMode lockMode;
        final Operation op;

        public final R parentRef;
        final int parentVersion;
        public final LockMode parentLockMode;
        private Object parentLockCounter;

        /**
         * Unlock state for dontUnlockData: FALSE while the item is kept, TRUE once it has been
         * released.
         */
        private Object scratch;

        final Object childInParent;

        /**
         * A null ref marks a root descriptor.
         */
        public OpDescriptor(Object job, Operation op, R ref, LockMode lockMode, boolean isLocked, byte retries) {
            this(job, null, null, null, -1, op, ref, lockMode, false, false, -1, ref == null, isLocked, retries, null);
        }

        public OpDescriptor(Object job, Operation op, Node<R, ?> node, LockMode lockMode, boolean isLocked, byte retries) {
            this(job, null, null, null, -1, op, node.getRef(), lockMode, false, false, node.getLevel(), false, isLocked, retries, null);
        }

        public OpDescriptor(Object job, R parentRef, LockMode parentLockMode, Object parentLockCounter, int parentVersion, Operation op, R ref, LockMode lockMode, boolean isBifurcated, boolean isData, int level, boolean isLocked, byte retries, Object childInParent) {
            this(job, parentRef, parentLockMode, parentLockCounter, parentVersion, op, ref, lockMode, isBifurcated, isData, level, false, isLocked, retries, childInParent);
        }

        public OpDescriptor(Object job, R parentRef, LockMode parentLockMode, Object parentLockCounter, int parentVersion, Operation op, R ref, LockMode lockMode, boolean isBifurcated, boolean isData, int level, boolean isRoot, boolean isLocked, byte retries, Object childInParent) {
            this.job = job;
            this.ref = ref;
            flags = setFlags(isData, isRoot, isBifurcated, isLocked);
            this.retries = retries;
            this.lockMode = lockMode;
            this.op = op;
            this.level = (byte) level;
            this.parentRef = parentRef;
            this.parentLockMode = parentLockMode;
            this.parentLockCounter = parentLockCounter;
            this.parentVersion = parentVersion;
            this.childInParent = childInParent;
        }

        private static byte setFlags(boolean data, boolean root, boolean bifurcated, boolean locked) {
            byte flags = 0;
            flags = (byte) Bits.setBit(flags, FLAG_ROOT, root);
            flags = (byte) Bits.setBit(flags, FLAG_DATA, data);
            flags = (byte) Bits.setBit(flags, FLAG_BIFURCATED, bifurcated);
            flags = (byte) Bits.setBit(flags, FLAG_LOCKED, locked);
            return flags;
        }

        private OpDescriptor(OpDescriptor<R> od, R newRef) {
            this.job = od.job;
            this.ref = newRef;
            this.flags = od.flags;
            this.retries = od.retries;
            this.lockMode = od.lockMode;
            this.level = od.level;
            this.op = od.op;
            this.parentRef = od.parentRef;
            this.parentLockMode = od.parentLockMode;
            this.parentLockCounter = od.parentLockCounter;
            this.parentVersion = od.parentVersion;
            this.childInParent = od.childInParent;
        }

        private boolean isProvisionalLock() {
            return lockMode == LockMode.P;
        }

        public Operation getOp() {
            return op;
        }

        public Object getParentLockCounter() {
            return parentLockCounter;
        }

        public void setParentLockCounter(Object counter) {
            this.parentLockCounter = counter;
        }

        public boolean isData() {
            return Bits.getBit(flags, FLAG_DATA);
        }

        public boolean isRoot() {
            return Bits.getBit(flags, FLAG_ROOT);
        }

        public boolean isBifurcated() {
            return Bits.getBit(flags, FLAG_BIFURCATED);
        }

        public boolean isLocked() {
            return Bits.getBit(flags, FLAG_LOCKED);
        }

        /**
         * True for a node descriptor whose ref is the same object as its parentRef.
         */
        public boolean isRescheduled() {
            return ref != null & ref == parentRef & !isData();
        }

        @Override
        public String toString() {
            return "OD@" + Objects.systemObjectId(this) + "{" + "ref=" + ref + " lockMode=" + lockMode + " op=" + op + " (txn=" + job + " parentRef=" + parentRef + " parentLockMode=" + parentLockMode + " parentVersion=" + parentVersion + ")}";
        }
    }

    protected static class JoinOpDescriptor<R, R2> extends OpDescriptor<R> {
        private final OpDescriptor<R2> other;

        private JoinOpDescriptor(Job<R, ?> job, R parentRef, LockMode parentLockMode, Object parentLockCounter, int parentVersion, Operation op, R ref, LockMode lockMode, boolean isBifurcated, boolean isData, int level, boolean isLocked, Object childInParent, OpDescriptor<R2> other) {
            super(job, parentRef, parentLockMode, parentLockCounter, parentVersion, op, ref, lockMode, isBifurcated, isData, level, isLocked, (byte) 0, childInParent);
            this.other = other;
        }

        private JoinOpDescriptor(Job<R, ?> job, Operation op, R ref, LockMode lockMode, OpDescriptor<R2> other) {
            super(job, op, ref, lockMode, false, (byte) 0);
            this.other = other;
        }

        @Override
        public JoinOperation getOp() {
            return (JoinOperation) super.getOp();
        }

        @Override
        public String toString() {
            return "JOD(" + super.toString() + " + " + other + ')';
        }
    }

    /**
     * A single shared error without a stack trace, so throwing it is cheap. As an Error it passes
     * through catch (Exception) blocks, and contAndRetryIfFinalizeLock and cont catch it.
     */
    private static class Retry extends Error {
        public static final Retry RETRY = new Retry();

        private Retry() {
            super(null, null, false, false);
        }

        @Override
        public synchronized Throwable fillInStackTrace() {
            return this;
        }

        public static void retry() {
            throw RETRY;
        }
    }

    /**
     * Marker interface, implemented by PropagateJob.
     */
    protected static interface HiddenJob {
    }
}
