/*
 * Runs spatial tree operations as concurrent jobs over a ConcurrentStore, coupling the locks of
 * parent and child nodes. A job (descend, climb, join or propagate) opens one store transaction,
 * runs its operation's init, then submits OpDescriptors to a TaskExecutor. Each
 * ConcurrentSchedulerTask takes one descriptor: it locks and loads the node in prepareCont, runs
 * the operation in cont1, then in handleTasks passes the node's locks on to the scheduled children
 * and submits their descriptors. Per-node scheduling state lives in TaskData, whose lock bytes and
 * lock counters decide when a parent is released. Optimistic (O) and provisional (P) modes are
 * checked against node versions, and a mismatch throws Retry, which restarts the operation from
 * the root.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.spacebase.monitoring.FlightRecorderMessage;
import co.paralleluniverse.spacebase.store.memory.FJLockerStore;
import co.paralleluniverse.spacebase.store.memory.sync.ForkJoinLockSupport;
import co.paralleluniverse.spacebase.util.Bits;
import co.paralleluniverse.spacebase.util.ConcurrentSet;
import co.paralleluniverse.spacebase.util.Exceptions;
import co.paralleluniverse.spacebase.util.Objects;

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
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import jsr166e.ConcurrentHashMapV8;

abstract class ConcurrentScheduler<R, Txn> extends Scheduler<R> {
    /**
     * Propagate jobs go into pendingPropagates only when this is true and Debug is on; every other
     * job always goes into pendingSyncs.
     */
    private static final boolean TRACK_PENDING = true;
    private static final int SPIN_CYCLES = 10;
    final boolean DEFERRED_LOCKING;
    final boolean OPTIMISTIC_LOCKING;
    final boolean PROPAGATE_DURING_DESCEND;
    final byte RETRY_LIMIT;
    final int OPTIMISTIC_LOCKING_HEIGHT;
    private final PerformanceMonitor monitor;
    /**
     * Holds the job whose operation is running on this thread, so runOrAppenJob can attach a
     * nested job to it; it is set and cleared around op.init, op.done and op.run.
     */
    private final ThreadLocal<Job<R, Txn>> currentJob = new ThreadLocal<Job<R, Txn>>();
    /**
     * Incremented in start and decremented in done for every registered job, propagate jobs
     * included, so it counts jobs that have started but not closed their transaction.
     */
    final AtomicLong pendingCount = new AtomicLong();
    /**
     * Non-propagate jobs between start and done; joinAllPendingOperations waits on them.
     */
    final Set<Sync> pendingSyncs;
    /**
     * Entries are wrapped in Identity because PropagateJob.equals compares only the child ref, so
     * two propagate jobs on the same child would otherwise count as one; null unless debugging.
     */
    final Set<Object> pendingPropagates;
    final Object pendingConditional = null;

    public ConcurrentScheduler(ConcurrentStore<R, Txn> store, SpaceBaseBuilder builder) {
        super(store, builder);
        this.pendingSyncs = ConcurrentSet.make(new ConcurrentHashMapV8<Sync, Object>());
        this.pendingPropagates = TRACK_PENDING && Debug.isDebug() ? ConcurrentSet.make(new ConcurrentHashMapV8<Object, Object>()) : null;
        this.DEFERRED_LOCKING = builder.isDeferredLocking();
        this.PROPAGATE_DURING_DESCEND = builder.isPropagateDuringDescend();
        // Optimistic locking is on only when the builder asks for it and the store reports that it
        // is possible; each task copies the result into its mode byte.
        this.OPTIMISTIC_LOCKING = builder.isOptimisticLocking() && store.optimisticLockingPossible();
        this.OPTIMISTIC_LOCKING_HEIGHT = builder.getOptimisticLockingHeight();
        // Narrowed to a byte; retryOperation compares the byte retry count carried by each
        // OpDescriptor against it.
        this.RETRY_LIMIT = (byte) builder.getOptimisticLockingRetryLimit();
        this.monitor = builder.getPerfMonitor();
    }

    abstract void awaitIdle() throws InterruptedException;

    abstract void awaitDone(long timeoutInMS) throws InterruptedException;

    @Override
    @SuppressWarnings("unchecked")
    protected ConcurrentStore<R, Txn> getStore() {
        return (ConcurrentStore<R, Txn>) super.getStore();
    }

    /**
     * Strategy that runs tasks: run starts a prepared task, submitTasks dispatches the child
     * descriptors a task produced, and createTaskAux gives each new task its own spin and
     * execution-point helper.
     */
    protected interface TaskExecutor<R, Txn> {
        void run(ConcurrentSchedulerTask<R, Txn> task);

        void submitTasks(ConcurrentSchedulerTask<R, Txn> task, Collection<? extends OpDescriptor<R>> ods);

        TaskAux createTaskAux();
    }

    /**
     * Per-task helper for spinning and execution-point labels; prepareCont and finalizeLock read
     * the label to pick lock modes, and getRootOptimistic and optimisticLockCouple give up once
     * getSpinCycles exceeds 20.
     */
    protected static abstract class TaskAux {
        public abstract boolean reachedExecutionPoint(int xp);

        public abstract void resetExecutionPoint(int xp);

        public abstract int getExecutionPoint();

        public abstract void spinAwait(int i);

        public abstract long getSpinTime();

        public abstract long getSpinCycles();
    }

    @Override
    public <T> Scheduler.Job<R> createDescendJob(LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op) {
        return new DescendJob<R, Txn>(this, lockMode, op, keepTransactionOpen);
    }

    @Override
    public <T> Scheduler.Job<R> createClimbJob(R dataRef, ClimbOperation<R, T> climbOp, LockMode lockMode) {
        return new ClimbJob<R, Txn>(this, dataRef, climbOp, lockMode);
    }

    @Override
    public <T, R2, T2> Scheduler.Job<R> createJoinJob(Scheduler.JoinOperation<R, T, R2, T2> op, LockMode lockMode, Scheduler<R2> other) {
        // The other scheduler is cast here; JoinJob then rejects it with IllegalArgumentException
        // if it is not compatible.
        return new JoinJob<R, R2, Txn>(this, op, lockMode, (ConcurrentScheduler<R2, Txn>)other);
    }

    public PerformanceMonitor getMonitor() {
        return monitor;
    }

    /**
     * A null job removes the thread-local entry instead of storing null.
     */
    void setCurrentTransaction(Job<R, Txn> job) {
        if (job != null)
            currentJob.set(job);
        else
            currentJob.remove();
    }

    private Job<R, Txn> getCurrentTransaction() {
        return currentJob.get();
    }

    @Override
    public Job.State getCurrentTransactionState() {
        final Job job = getCurrentTransaction();
        return job != null ? job.getState() : null;
    }

    /**
     * Inside a running job's operation the new job is not run: it becomes a child of the current
     * job and is returned unchanged. Outside any job the base scheduler handles it.
     */
    @Override
    public Scheduler.Job<R> runOrAppenJob(Scheduler.Job<R> job) {
        final Job<R, Txn> _currentJob = getCurrentTransaction();
        if (_currentJob != null) {
            _currentJob.addChild(job);
            return job;
        }
        return super.runOrAppenJob(job);
    }

    /**
     * Only registers the job as pending through start.
     */
    @Override
    public void execute(Scheduler.Job<R> job) {
        start(job);
    }

    /**
     * A descend job waiting to descend again kept its transaction open, so done was never called
     * for it and it is still counted; returning here keeps pendingCount balanced.
     */
    private void start(Sync sync) {
        if (sync instanceof Job && ((Job<?, ?>) sync).shouldDescendAgain()) // TODO: get rid of descendAgain
            return;
        pendingCount.incrementAndGet();
        monitor.addPendingJob(sync instanceof PropagateJob);
        boolean res = true;
        if (!(sync instanceof PropagateJob))
            res = pendingSyncs.add(sync);
        else {
            if (TRACK_PENDING && Debug.isDebug())
                res = pendingPropagates.add(identity(sync));
        }
        // Checked only with assertions on; a job registered twice trips it.
        assert res : "already contained job " + sync;
    }

    /**
     * Mirror of start, reached from Job.closeTransaction; the count assertion fires if more jobs
     * finish than started.
     */
    private void done(Sync sync) {
        final long count = pendingCount.decrementAndGet();
        monitor.removePendingJob(sync instanceof PropagateJob);
        assert count >= 0 : "count = " + count;
        boolean res = true;
        if (!(sync instanceof PropagateJob))
            res = pendingSyncs.remove(sync);
        else {
            if (TRACK_PENDING && Debug.isDebug())
                res = pendingPropagates.remove(identity(sync));
        }
        assert res : "did not contain job " + sync;
    }

    /**
     * Joins every pending job in turn and removes it from the set. Only the first RuntimeException
     * is kept, and it is thrown after all jobs have been joined; an InterruptedException leaves
     * the loop at once.
     */
    @Override
    public void joinAllPendingOperations() throws InterruptedException {
        RuntimeException exception = null;
        for (Sync sync : pendingSyncs) {
            try {
                sync.join();
            } catch (RuntimeException e) {
                if (exception == null)
                    exception = e;
            }
            pendingSyncs.remove(sync);
        }
        if (exception != null)
            throw exception;
    }

    /**
     * Base of all job kinds. One job owns one store transaction, opened in the constructor, and
     * one operation; its exception slot keeps only the first failure any of its tasks reports.
     * Subclasses choose where the work starts by overriding run1.
     */
    protected static abstract class Job<R, Txn> extends co.paralleluniverse.spacebase.Scheduler.Job<R> {
        Job.State state;
        final ConcurrentScheduler<R, Txn> scheduler;
        final ConcurrentStore<R, Txn> store;
        final Txn txn;
        R startingRef;
        Scheduler.Operation<R, ?> op;
        LockMode lockMode;
        /**
         * compareAndSet from null means the first failure wins and later ones are dropped.
         */
        private final AtomicReference<Throwable> exception = new AtomicReference<Throwable>(null);
        long startTimeNanos;
        final PerformanceMonitor monitor;
        /**
         * Handed to every task made by createTask; it must be set before run, since run(task)
         * calls it directly.
         */
        private TaskExecutor<R,Txn> initialExecutor;

        /**
         * startingRef null means the descend starts at the root; the monitor counts one
         * transaction per job.
         */
        public Job(ConcurrentScheduler<R, Txn> scheduler, R startingRef, LockMode rootLockMode, Scheduler.Operation<R, ?> op) {
            this.scheduler = scheduler;
            this.store = scheduler.getStore();
            this.txn = store.newTransaction(this);
            this.startingRef = startingRef;
            this.op = op;
            this.lockMode = rootLockMode;
            this.state = Job.State.CREATED;
            this.monitor = scheduler.getMonitor();
            this.monitor.addTransaction();
        }

        @Override
        public State getState() {
            return state;
        }

        public void setInitialExecutor(TaskExecutor<R, Txn> initialExecutor) {
            this.initialExecutor = initialExecutor;
        }

        public TaskExecutor<R, Txn> getInitialExecutor() {
            return initialExecutor;
        }

        @Override
        public ConcurrentScheduler<R, Txn> getScheduler() {
            return scheduler;
        }

        @Override
        public ConcurrentStore<R, Txn> getStore() {
            return store;
        }

        protected ConcurrentSchedulerTask<R, Txn> createTask() {
            return new ConcurrentSchedulerTask<R, Txn>(this, initialExecutor);
        }

        /**
         * Timing hook for each job kind; the base records nothing.
         */
        protected void monitorJob() {
        }

        /**
         * Set only once, so a job that runs again after descendAgain keeps timing from its first
         * run.
         */
        protected void setStartTime() {
            if (startTimeNanos == 0)
                startTimeNanos = monitor.nanoTime();
        }

        /**
         * The thread's job and the store's current transaction are set only while op.init runs and
         * are cleared in finally even if init throws. A false result, or a UserException whose
         * cause becomes the job's exception, ends the job at once through done(), and false tells
         * the caller to submit nothing.
         */
        protected boolean runOpInit(ConcurrentSchedulerTask<R, Txn> task) {
            getScheduler().setCurrentTransaction(this);
            assert txn != null;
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
                if (!res) {
                    done();
                    return false;
                }
            } finally {
                getScheduler().setCurrentTransaction(null);
                store.setCurrentTransaction(null);
            }
            return true;
        }

        /**
         * Builds the first descriptor for ref, where null means the root, and marks it locked when
         * a ref is given so deferred locking in prepareCont does not lock it again; the task is
         * then handed to the initial executor.
         */
        public void run(R ref, LockMode lockMode) {
            final ConcurrentSchedulerTask<R, Txn> task = createTask();
            if (!runOpInit(task))
                return;
            final OpDescriptor<R> od = new OpDescriptor<R>(this, op, ref, lockMode, ref != null, (byte) 0);
            task.record(1, "ConcurrentScheduler.Job", "run", "starting descend %s op: %s, txn: %s", this, op, txn);
            task.submitTasks(Collections.singleton(od));
            run(task);
        }

        protected void run1() {
            run(startingRef, lockMode);
        }

        @Override
        public void run() {
            // State goes back to CREATED on each run, so a job restarted after descendAgain starts
            // fresh.
            state = Job.State.CREATED;
            setStartTime();
            run1();
        }

        /**
         * FINISHING is set before the done callback so unlockData(descriptor) may be called from
         * it. Setting DONE, clearing the thread's job and closing the transaction happen in
         * finally even if the callback throws, and monitorJob and super.done still run if closing
         * fails.
         */
        @Override
        public void done() {
            state = Job.State.FINISHING;
            getScheduler().setCurrentTransaction(this);
            ConcurrentSchedulerTask<R, Txn> task = createTask();
            task.record(1, "ConcurrentScheduler.Job", "done", "job %s finishing.", this);
            try {
                if (op != null) // op == null in propagate
                {
                    if (hasException())
                        op.doneExceptionally(task, getException());
                    else
                        op.done(task);
                }
            } catch (UserException e) {
                // A failure in the done callback becomes the job's exception; the return still
                // passes through the finally block below.
                setException(null, e.getCause());
                return;
            } finally {
                // A no-op in the base task class.
                task.clearUnlockedData();
                state = Job.State.DONE;
                getScheduler().setCurrentTransaction(null);
                try {
                    closeTransaction();
                } finally {
                    monitorJob();
                    super.done();
                }
            }
        }

        /**
         * After the wait, a failure recorded by any task of this job is rethrown to the joining
         * thread.
         */
        @Override
        public void join() throws InterruptedException {
            super.join();
            checkException();
        }

        /**
         * On timeout nothing is thrown and false is returned; the timeout is logged to the flight
         * recorder only when one is installed.
         */
        @Override
        public boolean join(long timeout, TimeUnit unit) throws InterruptedException {
            if (super.join(timeout, unit)) {
                checkException();
                return true;
            } else {
                if (FJLockerStore.RECORDER != null)
                    FJLockerStore.RECORDER.record(1, new FlightRecorderMessage("ConcurrentScheduler.Job", "join", "Timeout %d on job %s has elapsed. txn: %s", timeout, this, txn));
                return false;
            }
        }

        @Override
        public <T> void descendAgain(LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op) {
            // Only DescendJob supports a second descend.
            throw new UnsupportedOperationException();
        }

        public boolean isKeepTransactionOpen() {
            return false;
        }

        /**
         * Runs a prepared task through the executor given to setInitialExecutor.
         */
        void run(ConcurrentSchedulerTask<R, Txn> startingTask) {
            initialExecutor.run(startingTask);
        }

        /**
         * Reports the level and lock mode of the node where the descend first split; the task's
         * current object must be an RNode.
         */
        void setBifurcation(ConcurrentSchedulerTask<R, Txn> task) {
            final ConcurrentSchedulerTask<R, Txn>.TaskData<R> td = task.taskData;
            monitor.addDescendXBifurcationLevel(((RNode) td.getObj()).getLevel(), td.currentLockMode);
        }

        /**
         * Returns true only for the first exception; the stack trace is recorded only when a task
         * is given.
         */
        protected boolean setException(ConcurrentSchedulerTask<R, Txn> task, Throwable exception) {
            final boolean res = this.exception.compareAndSet(null, exception);
            if (task != null)
                task.record(1, "ConcurrentScheduler.Job", "setException", "got an exception: %s, stack: %s", exception, Arrays.toString(exception.getStackTrace()));
            return res;
        }

        protected boolean hasException() {
            return exception.get() != null;
        }

        protected Throwable getException() {
            return exception.get();
        }

        protected void checkException() {
            final Throwable t = getException();
            if (t != null)
                Exceptions.rethrow(t);
        }

        /**
         * Closing the transaction also unregisters the job from the scheduler's pending count.
         */
        void closeTransaction() {
            getStore().closeTransaction(txn);
            getScheduler().done(this);
        }

        @Override
        public String toString() {
            return "Job@" + Integer.toHexString(System.identityHashCode(this)) + "{txn: " + txn + ", op: " + op + '}';
        }
    }

    /**
     * Descend job that can keep its transaction open at the bifurcation node, holding that node
     * locked so a later descendAgain restarts there instead of at the root.
     */
    protected static class DescendJob<R, Txn> extends Job<R, Txn> {
        private boolean keepTransactionOpen;
        private LockMode bifurcationLockMode;
        private R bifurcationRef;
        /**
         * Incremented each time setBifurcation holds a node for a later descend.
         */
        private volatile byte sync;
        /**
         * Set by descendAgain when a bifurcation node is held and cleared in done; start and
         * closeTransaction both read it.
         */
        private volatile boolean shouldDescendAgain;

        public <T> DescendJob(ConcurrentScheduler<R, Txn> scheduler, LockMode rootLockMode, Operation<R, ?> op, boolean keepTransactionOpen) {
            super(scheduler, null, rootLockMode, op);
            this.keepTransactionOpen = keepTransactionOpen;
        }

        @Override
        public boolean isKeepTransactionOpen() {
            return keepTransactionOpen;
        }

        @Override
        protected void monitorJob() {
            monitor.addDescend(monitor.nanoTime() - startTimeNanos);
        }

        @Override
        void closeTransaction() {
            // While a second descend is pending the transaction stays open, unless the job failed.
            if (!shouldDescendAgain() || hasException())
                super.closeTransaction();
        }

        @Override
        public void run(R ref, LockMode lockMode) {
            // A descend from the root in S or P becomes optimistic O when optimistic locking is
            // on; X descends, and descends from a given ref, keep their mode.
            if (getScheduler().OPTIMISTIC_LOCKING && ref == null && (lockMode == LockMode.S || lockMode == LockMode.P)) {
                monitor.addOptimisticLockingTransaction();
                lockMode = LockMode.O;
            }

            // Bifurcation state from a previous run is cleared before running, so the assertion in
            // setBifurcation holds.
            bifurcationRef = null;
            bifurcationLockMode = null;
            super.run(ref, lockMode);
        }

        @Override
        public <T> void descendAgain(LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op) {
            // Points the job at the held bifurcation node with its lock mode and the new op.
            // shouldDescendAgain is set only if a node was held; otherwise startingRef becomes
            // null and the next run starts at the root.
            reset();
            final byte _sync = sync;
            this.op = op;
            this.keepTransactionOpen = keepTransactionOpen;
            startingRef = bifurcationRef;
            this.lockMode = bifurcationLockMode;

            final R ref = bifurcationRef;
            if (ref != null) {
                assert bifurcationLockMode == lockMode;
                shouldDescendAgain = true;
            }
        }

        @Override
        boolean shouldDescendAgain() {
            return shouldDescendAgain;
        }

        @Override
        public void done() {
            shouldDescendAgain = false;
            super.done();
        }

        /**
         * With keepTransactionOpen, one extra count is added to the node's lock counter so it
         * stays locked after every child has released it. Its ref and mode are saved for
         * descendAgain, and its siblings are released because only the node itself stays held.
         * Without keepTransactionOpen only the bifurcated flag is set.
         */
        @Override
        void setBifurcation(ConcurrentSchedulerTask<R, Txn> task) {
            super.setBifurcation(task);
            assert bifurcationRef == null;

            final ConcurrentSchedulerTask<R, Txn>.TaskData<R> td = task.taskData;
            td.setBifurated();

            if (keepTransactionOpen) {
                task.record(1, "ConcurrentScheduler.DescendJob", "setBifurcation", "bifurcating on node %s", td.getRef());
                td.store.addLockCounter(td.makeOrGetLockCounter(), td.ref, td.currentLockMode, txn, 1);

                bifurcationRef = td.getRef();
                bifurcationLockMode = td.currentLockMode;
                sync++;

                // release the siblings:
                final RNode<R, ?> node = (RNode<R, ?>) td.getObj();
                task.unlockSiblings(getStore(), node, bifurcationLockMode);

                assert bifurcationLockMode == LockMode.X | bifurcationLockMode == LockMode.S;
            }
        }

        @Override
        protected boolean setException(ConcurrentSchedulerTask<R, Txn> task, Throwable exception) {
            boolean res;
            // Only the call that stores the first exception releases the held bifurcation node, so
            // it is never unlocked twice by this path.
            if ((res = super.setException(task, exception)) && bifurcationRef != null)
                getStore().unlock(bifurcationRef, bifurcationLockMode, txn);
            return res;
        }
    }

    /**
     * Update that starts at a data item and climbs toward the root under X locks, for a change
     * that touches only part of the tree. If the climb gives up, the climb operation's descend
     * operation runs from the root instead.
     */
    protected static class ClimbJob<R, Txn> extends Job<R, Txn> {
        final R climbDataRef; // the dataref we start climbing from
        final ClimbOperation<R, ?> climbOp;
        /**
         * True while climbing. The task subclass asserts that nothing is scheduled or demoted
         * during the climb and drops propagate requests until it ends.
         */
        private boolean nowClimbing = false;

        public <T> ClimbJob(ConcurrentScheduler<R, Txn> scheduler, R climbDataRef, ClimbOperation<R, T> climbOp, LockMode rootLockMode) {
            super(scheduler, null, rootLockMode, null);
            this.climbDataRef = climbDataRef;
            this.climbOp = climbOp;
        }

        @Override
        protected void monitorJob() {
            monitor.addSuccessfulClimb(monitor.nanoTime() - startTimeNanos);
        }

        @Override
        protected ConcurrentSchedulerTask<R, Txn> createTask() {
            // Same task, guarded by nowClimbing for the climb phase.
            return new ConcurrentSchedulerTask<R, Txn>(this, getInitialExecutor()) {
                @Override
                public <T> boolean demote(RNode<R, T> node, int index, R dataRef, AABB aabb, int intoChild, boolean onlyIfScheduled) {
                    assert !nowClimbing;
                    return super.demote(node, index, dataRef, aabb, intoChild, onlyIfScheduled);
                }

                @Override
                public <T> void schedule(RNode<R, T> node, int index, LockMode lockMode, Operation<R, T> op) {
                    assert !nowClimbing;
                    super.schedule(node, index, lockMode, op);
                }

                @Override
                public <T> void schedulePropagate(RNode<R, T> child) {
                    // Propagate requests made while climbing are dropped instead of submitted.
                    if (!nowClimbing)
                        super.schedulePropagate(child);
                }
            };
        }

        @Override
        public void run1() {
            // The thread's job is set for the whole climb and, if needed, the fallback descend,
            // and cleared in finally.
            getScheduler().setCurrentTransaction(this);
            try {
                final ConcurrentSchedulerTask<R, Txn> task = createTask();
                final boolean res = climb(task, climbDataRef, climbOp);
                // false means the climb could not lock a parent, or found it deleted. The job then
                // runs as a plain descend from the root (startingRef is null) with the climb op's
                // descend operation.
                if (!res) {
                    op = climbOp.getDescendOperation();
                    super.run1();
                }
            } finally {
                getScheduler().setCurrentTransaction(null);
            }
        }

        /**
         * Returns true when the job has finished or has gone on as a descend from the climbed
         * node, and false when the caller must fall back to a root descend. Parent locks go
         * through lockParentIfNoCollision; when that fails the climb either retries at the data
         * step or gives up, rather than waiting.
         */
        private <T> boolean climb(ConcurrentSchedulerTask<R, Txn> task, R dataRef, ClimbOperation<R, T> op) {
            task.record(1, "ConcurrentScheduler", "climb", "climbing from %s. op: %s", dataRef, op);

            final LockMode climbLockMode = LockMode.X;
            nowClimbing = true;

            int iter = 0;
            final long startTime = monitor.nanoTime();
            // Sets execution point 5 before the first lock, the same label getRootAndLock and
            // turnOtoS set before locking.
            task.reachedExecutionPoint(5);
            for (;;) {
                monitor.addClimbAttempt();
                // The data item is X-locked first; if it is missing or deleted, the job ends below
                // with nothing changed.
                task.lock(dataRef, climbLockMode, true);

                final Data<R, T> data = (Data<R, T>) getStore().get(dataRef, txn);
                if (data != null && !data.isDeleted()) {
                    // If the data's node can't be locked, the data is released and the loop spins
                    // with a growing iteration count before trying again, so this step repeats
                    // until it succeeds or the data disappears.
                    if (task.lockParentIfNoCollision(data, climbLockMode)) {
                        R nodeRef = data.getNode();
                        RNode<R, T> node = (RNode<R, T>) getStore().get(nodeRef, txn);
                        final long spinDuration = task.getSpinTime();
                        if (spinDuration > 0)
                            monitor.addCollision(LockMode.S, spinDuration);
                        task.reachedExecutionPoint(6);
                        int levels = 0;
                        task.record(1, "ConcurrentScheduler", "climb", "got data and node %s", nodeRef);

                        // A false result from the op on the data means no climb is needed: node
                        // and data are released and the job completes.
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
                            // On each pass op.climb decides: true means lock the parent, hand over
                            // to it and continue one level up; false means run the op on the
                            // current node and start descending from it.
                            for (;;) {
                                if (op.climb(task, node)) {
                                    assert !node.isFlag(RNode.RIGHT_SIBLING);
                                    if (node.getParent() == null) {
                                        isRoot = true;
                                    } else {
                                        task.record(1, "ConcurrentScheduler", "climb", "trying to lock parent %s", node.getParent());
                                        // With the parent locked, postLockChild pushes the child's
                                        // changes into it, the child is finished and released, and
                                        // the parent becomes the current node; levels counts the
                                        // steps for the monitor.
                                        if (task.lockParentIfNoCollision(node, climbLockMode)) {
                                            R parentRef = node.getParent();
                                            assert parentRef != null;
                                            RNode<R, T> parent = (RNode<R, T>) getStore().get(parentRef, txn);

                                            // A parent deleted meanwhile aborts the climb: its
                                            // lock is released here, and the finally block
                                            // releases the data and the current node.
                                            if (parent == null || parent.isDeleted()) {
                                                task.unlock(parentRef, climbLockMode, false);
                                                monitor.addUnsuccessfulClimb(levels, monitor.nanoTime() - startTime);
                                                return false;
                                            }

                                            task.postLockChild(nodeRef, parentRef, true);

                                            // unlock node and repeat...
                                            node.beforeUnlockX(task);
                                            parent.condenseChildren(task);
                                            task.unlock(nodeRef, LockMode.X, false);

                                            nodeRef = parentRef;
                                            node = parent;
                                            levels++;
                                            continue;
                                        } else {
                                            task.record(1, "ConcurrentScheduler", "climb", "locking parent %s failed. climb failed.", node.getParent());
                                            if (!node.isRoot()) {
                                                monitor.addUnsuccessfulClimb(levels, monitor.nanoTime() - startTime);
                                                return false;
                                            }
                                            isRoot = true;
                                        }
                                    }
                                }

                                task.record(1, "ConcurrentScheduler", "climb", "running op %s on %s", op, node.getRef());
                                // The op returns the operation to descend with from this node. The
                                // node stays X-locked for that descend, so unlockNode becomes
                                // false.
                                descendOp = op.run(task, node);
                                unlockNode = false;
                                break;
                            }
                        } catch (IKnowWhatImDoing e) {
                            // continue with the descend below
                        } finally {
                            nowClimbing = false;
                            // The data lock is released on every path out; the node only when the
                            // climb did not reach the descend step.
                            task.unlock(dataRef, LockMode.X, true);
                            if (nodeRef != null && unlockNode) {
                                node.beforeUnlockX(task);
                                task.unlock(nodeRef, LockMode.X, false);
                            }
                        }

                        monitor.addClimbLevels(levels);

                        task.record(1, "ConcurrentScheduler", "climb", "climb done. now descending from %s with op %s.", node.getRef(), descendOp);
                        // The descend starts on the climbed node, already X-locked, so the
                        // descriptor is marked locked. The op runs directly on this thread,
                        // handleTasks submits what it scheduled, and the task is then handed to
                        // the executor.
                        OpDescriptor<R> descendOd = new OpDescriptor<R>(this, descendOp, node, LockMode.X, true, (byte) 0);
                        task.setOd(descendOd);
                        if (descendOp != null && descendOp.init(task))
                            descendOp.run(task, node);
                        node.postWrite(task);

                        task.handleTasks();
                        run(task);
                        return true;
                    } else {
                        task.unlock(dataRef, LockMode.X, true); // parent failed
                        task.spinAwait(iter++);
                    }
                } else {
                    nowClimbing = false;
                    task.record(1, "ConcurrentScheduler", "climb", "No data or deleted %s", data);
                    done();
                    return true;
                }
            }
        }
    }

    /**
     * Join job that walks two trees, possibly the same one, side by side in S; the second tree's
     * store comes from the other scheduler.
     */
    protected static class JoinJob<R, R2, Txn> extends Job<R, Txn> {
        final ConcurrentStore<R2, Txn> otherStore;

        public <T, T2> JoinJob(ConcurrentScheduler<R, Txn> scheduler, Scheduler.JoinOperation<R, T, R2, T2> op, LockMode rootLockMode, ConcurrentScheduler<R2, Txn> otherScheduler) {
            super(scheduler, null, rootLockMode, op);
            if (!scheduler.isCompatibleJoinScheduler(otherScheduler))
                throw new IllegalArgumentException("Other SpaceBase instant is not configured in a compatible execution mode");
            this.otherStore = otherScheduler.getStore();
        }

        @Override
        protected void monitorJob() {
            monitor.addDescend(monitor.nanoTime() - startTimeNanos);
        }

        @Override
        public void run1() {
            ConcurrentSchedulerTask<R, Txn> task = createTask();
            if (!runOpInit(task))
                return;
            // Both descriptors have a null ref, so both trees start at their root; the second side
            // is in S and belongs to no job.
            final OpDescriptor<R2> od2 = new OpDescriptor<R2>(null, null, (R2) null, LockMode.S, false, (byte) 0);
            final JoinOpDescriptor<R, R2> od = new JoinOpDescriptor<R, R2>(this, op, null, lockMode, od2);
            task.record(1, "ConcurrentScheduler.Job", "descendJoin", "starting descend join %s.", op);
            task.submitTasks(Collections.singleton(od));
            run(task);
        }

        /**
         * A JoinTask is used so every descriptor carries both trees.
         */
        @Override
        protected JoinTask<R, R2, Txn> createTask() {
            return new JoinTask<R, R2, Txn>(this, getInitialExecutor());
        }
    }

    /**
     * Job that pushes a child's changes into its parent under X locks. Two jobs are equal when
     * they name the same child, and they sort by level.
     */
    protected static class PropagateJob<R, Txn> extends Job<R, Txn> implements Comparable<PropagateJob<R, Txn>> {
        final R child;
        final int level;

        public PropagateJob(ConcurrentScheduler<R, Txn> scheduler, R child, int level) {
            // No operation is given; run1 does the work through propagate.
            super(scheduler, null, LockMode.X, null);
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
            final ConcurrentSchedulerTask<R, Txn> task = createTask();
            task.record(0, "ConcurrentScheduler.PropagateJob", "run1", "starting propagate %s", this);
            // propagate returns the locked parent, or null when the child was deleted or is the
            // root. For a parent, handleTasks deals with the parent descriptor that propagate set
            // before the task runs.
            final R parent = task.propagate(child);
            if (parent != null) {
                task.handleTasks(); // release any locks
                run(task);
            } else
                done();
            task.record(0, "ConcurrentScheduler.PropagateJob", "run1", "finished run of %s. closing transaction.", this);
        }

        @Override
        public int compareTo(PropagateJob<R, Txn> o) {
            // Lower levels sort first; levels 2 and 5 give 2 - 5 = -3.
            return level - o.level;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof PropagateJob)) {
                return false;
            }
            final PropagateJob<R, Txn> other = (PropagateJob<R, Txn>) obj;
            return child.equals(other.child);
        }

        @Override
        public int hashCode() {
            return child.hashCode();
        }

        @Override
        public String toString() {
            return "PropagateJob@" + Integer.toHexString(System.identityHashCode(this)) + '{'
                + "child:" + child + " level:" + level + '}';
        }
    }

    /**
     * One unit of work on one node (taskData's descriptor) of one job; climb and join tasks
     * override its hooks. Its locking helpers keep one rule: locking a node also locks its chain
     * of right siblings, and unlocking releases the siblings before the node.
     */
    static class ConcurrentSchedulerTask<R, Txn> extends Task<R> {
        /**
         * Bit 1 is optimistic, bit 2 deferred, bit 4 propagate-during-descend; optimistic plus
         * propagate gives 1 | 4 = 5.
         */
        final byte mode;
        final Txn txn;
        final TaskData<R> taskData;
        /**
         * Set true by prepareCont; dontUnlockData clears it so handleLocks leaves the data item
         * locked for the done callback.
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
         * Task that continues the same job: it shares the transaction and sizes its task data like
         * the source task's.
         */
        @SuppressWarnings("LocalVariableHidesMemberVariable")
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

        private byte mode(boolean optimisticLocking, boolean deferredLocking, boolean propagateDuringDescend) {
            byte _mode = 0;
            if (optimisticLocking)
                _mode |= 1;
            if (deferredLocking)
                _mode |= 2;
            if (propagateDuringDescend)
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
        @SuppressWarnings("unchecked")
        Job<R, Txn> getJob() {
            return (Job<R, Txn>) super.getJob();
        }

        @Override
        @SuppressWarnings("unchecked")
        ConcurrentStore<R, Txn> getStore() {
            return taskData.store;
        }
        
        public void setOd(OpDescriptor<R> od){
            taskData.setOd(od);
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
        public <T> RNode.Iterator<R, T> nodeIterator(int startIndex) {
            return taskData.getNodeIterator(startIndex);
        }

        @Override
        public <R2, T2> RNode.Iterator<R2, T2> joinNodeIterator(int startIndex) {
            throw new UnsupportedOperationException("not a join op");
        }

        @Override
        public R getParent() {
            return taskData.od.parentRef;
        }

        /**
         * Locks only the given node, without locking siblings
         */
        void lockNoSiblings(R ref, LockMode lockMode) {
            // Locks only the node itself, in this task's store.
            lockNoSiblings(getStore(), ref, lockMode);
        }

        /**
         * Locks only the given node, without locking siblings
         */
        <Ref> void lockNoSiblings(ConcurrentStore<Ref, Txn> store, Ref ref, LockMode lockMode) {
            // store.lock returns the time spent waiting, and any nonzero wait is recorded as a
            // collision; every lock counts as a node touch.
            assert ref != null;
            record(1, "ConcurrentScheduler", "lockNoSiblings", "locking ref: %s, lockMode: %s, txn: %s", ref, lockMode, txn);
            long time = store.lock(ref, lockMode, txn);
            if (time != 0)
                getMonitor().addCollision(lockMode, time);
            getMonitor().addNodeTouch();
            record(1, "ConcurrentScheduler", "lockNoSiblings", "got lock ref: %s, lockMode: %s, txn: %s", ref, lockMode, txn);
        }

        <Ref> boolean lockNoSiblings(ConcurrentStore<Ref, Txn> store, Ref ref, int version, LockMode lockMode) {
            assert ref != null;
            if (Debug.isDebug())
                record(1, "ConcurrentScheduler", "lockNoSiblings", "locking ref: %s, version: %s, lockMode: %s, txn: %s", ref, version, lockMode, txn);
            // -1 means the version no longer matched and nothing was locked; it counts as a
            // zero-length collision and the caller gets false.
            long time = store.lock(ref, version, lockMode, txn);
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
         * After the object itself, a live node's right siblings are locked too. A missing or
         * deleted object returns with only its own lock held.
         */
        private <Ref> void lock(ConcurrentStore<Ref, Txn> store, Ref ref, LockMode lockMode, boolean isData) {
            lockNoSiblings(store, ref, lockMode);
            final AABoundedRO<Ref> obj = store.get(ref, txn);
            if (obj == null || obj.isDeleted())
                return;
            assert obj instanceof Data == isData;
            if (!isData)
                lockSiblings(store, (RNode<Ref, ?>) obj, lockMode);
        }

        private void lock(R ref, LockMode lockMode, boolean isData) {
            lock(taskData.store, ref, lockMode, isData);
        }

        /**
         * The store locks the node it believes is the parent; this then checks that obj still
         * points to it, and on a mismatch releases it and returns false so the caller can retry.
         * For a data item the parent must also be live and still list the item. On success the
         * parent and its siblings are held in lockMode.
         */
        private boolean lockParentIfNoCollision(AABoundedRO<R> obj, LockMode lockMode) {
            RNode parentNode = null;
            record(1, "ConcurentSchedulerTask", "lockParentIfNoCollision", "locking assumed parent of %s", obj.getRef());
            R lockedParentRef = taskData.store.lockParentIfNoCollision(obj, lockMode, txn);
            if (lockedParentRef == null)
                return false;

            assert taskData.store.amHoldingX(lockedParentRef, txn);
            record(1, "ConcurentSchedulerTask", "lockParentIfNoCollision", "locked assumed parent of %s - %s", obj.getRef(), lockedParentRef);
            final R parentRef;
            try {
                // IKnowWhatImDoing from these getters is not expected here and becomes an
                // AssertionError.
                parentRef = obj instanceof RNode ? ((RNode<R, ?>) obj).getParent() : ((Data<R, ?>) obj).getNode();
            } catch (IKnowWhatImDoing e) {
                throw new AssertionError();
            }
            assert parentRef != null;
            if (Objects.equal(lockedParentRef, parentRef)) {
                if (obj instanceof Data) {
                    parentNode = (RNode) taskData.store.get(parentRef, txn);
                    if (parentNode == null || parentNode.isDeleted()) {
                        record(1, "ConcurentSchedulerTask", "lockParentIfNoCollision", "Parent node deleted: %s", parentNode);
                        unlockNoSiblings(getStore(), lockedParentRef, lockMode);
                        return false;
                    }

                    lockSiblings(taskData.store, parentNode, lockMode);
                    final int index = parentNode.findEntry(this, obj.getRef());
                    if (index < 0) {
                        record(1, "ConcurentSchedulerTask", "lockParentIfNoCollision", "Parent node %s does not contain child %s - %s", parentNode.getRef(), obj.getRef(), parentNode);
                        unlockSiblings(getStore(), parentNode, lockMode);
                        unlockNoSiblings(getStore(), lockedParentRef, lockMode);
                        return false;
                    }
                }
                // A node child's parent has not been fetched yet; it is fetched here so its
                // siblings can be locked.
                if (parentNode == null) {
                    parentNode = (RNode) taskData.store.get(parentRef, txn);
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

        protected <Ref> void unlockNoSiblings(ConcurrentStore<Ref, Txn> store, Ref ref, LockMode lockMode) {
            record(1, "ConcurrentScheduler", "unlockNoSiblings", "unlocking ref: %s, lockMode: %s, txn: %s", ref, lockMode, txn);
            store.unlock(ref, lockMode, txn);
        }

        /**
         * Siblings are released before the node, the reverse of lock; a node already gone from the
         * store releases only its own lock.
         */
        protected <Ref> void unlock(ConcurrentStore<Ref, Txn> store, Ref ref, LockMode lockMode, boolean isData) {
            record(1, "ConcurrentScheduler", "unlock", "unlocking ref: %s, lockMode: %s, txn: %s", ref, lockMode, txn);
            assert store.get(ref, txn) == null || (store.get(ref, txn) instanceof Data) == isData;
            if (!isData) {
                RNode<Ref, ?> node = (RNode) store.get(ref, txn);
                if (node != null)
                    unlockSiblings(store, node, lockMode);
            }
            store.unlock(ref, lockMode, txn);
        }

        protected void unlock(R ref, LockMode lockMode, boolean isData) {
            unlock(taskData.store, ref, lockMode, isData);
        }

        /**
         * Downgrades the object and, for a node, each of its right siblings.
         */
        private <Ref> void downgrade(ConcurrentStore<Ref, Txn> store, Ref ref, boolean isData) {
            assert (store.get(ref, txn) instanceof Data) == isData;
            record(1, "ConcurrentScheduler", "downgrade", "downgrading ref: %s, ltxn: %s", ref, txn);
            store.downgrade(ref, txn);
            if (!isData)
                downgradeSiblings(store, (RNode<Ref, ?>) store.get(ref, txn));
        }

        /**
         * Locks the given data object, failing if its version has changed
         */
        @Override
        public boolean lockData(R ref, int version, LockMode lockMode) {
            return lockNoSiblings(getStore(), ref, version, lockMode);
        }

        @Override
        public void unlockData(R ref, LockMode lockMode) {
            unlock(ref, lockMode, true);
        }

        /**
         * Tries to X-lock the given node; if that succeeds, X-locks its right siblings as well.
         */
        @Override
        public boolean tryLockNodeXSpecial(R ref1) {
            // The siblings are taken with tryLock as well, and each result is only asserted.
            if (!taskData.store.tryLock(ref1, LockMode.X, txn)) {
                record(1, "ConcurrentScheduler", "tryLockNodeXSpecial", "try lock X ref: %s txn: %s - failed", ref1, txn);
                return false;
            }
            record(1, "ConcurrentScheduler", "tryLockNodeXSpecial", "try lock X ref: %s txn: %s - success", ref1, txn);

            int count = 0;
            RNode<R, ?> node = (RNode<R, ?>) taskData.store.get(ref1, txn);
            R ref = node.getRightLink();
            while (ref != null) {
                count++;
                record(1, "ConcurrentScheduler", "lockSiblings", "locking %s (siblings of %s)", ref, ref1);
                boolean res = taskData.store.tryLock(ref, LockMode.X, txn);
                assert res : "tryLockNodeXSpecial failed to lock " + ref + ", sibling of " + ref1;
                node = (RNode<R, ?>) taskData.store.get(ref, txn);
                ref = node.getRightLink();
            }
            if (Debug.isDebug())
                record(1, "ConcurrentScheduler", "lockSiblings", "locked %s siblings of %s.", count, ref1);
            return true;
        }

        /**
         * Mirror of tryLockNodeXSpecial: right siblings first, then the node. A node removed in
         * the meantime has only its own lock released.
         */
        @Override
        public void unlockNodeXSpecial(R ref1) {
            int count = 0;
            RNode<R, ?> node = (RNode<R, ?>) taskData.store.get(ref1, txn);
            if (node == null) {
                record(1, "ConcurrentScheduler", "unlockNodeXSpecial", "unlocking %s (after it has been deleted).", ref1);
                taskData.store.unlock(ref1, LockMode.X, txn);
                return;
            }

            R ref = node.getRightLink();
            while (ref != null) {
                R nextRef;
                count++;
                node = (RNode<R, ?>) taskData.store.get(ref, txn);

                // The next link is read while this sibling is still locked, since once it is
                // unlocked another transaction may change it.
                nextRef = node.getRightLink();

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
            // The node this task is on must not be released through this call.
            assert (taskData.getOd() == null || taskData.getObj() == null || taskData.getObj().getRef() == null || !taskData.getObj().getRef().equals(ref));
            unlock(taskData.store, ref, LockMode.X, false);
        }

        @Override
        public boolean amHoldingX(R ref) {
            return taskData.store.amHoldingX(ref, txn);
        }

        <Ref> int lockSiblings(ConcurrentStore<Ref, Txn> store, RNode<Ref, ?> node1, LockMode lockMode) {
            // Returns the number of siblings locked, 0 when there are none, and -1 when the store
            // needs no sibling locks for S. The assertion rejects a node flagged RIGHT_SIBLING
            // that has its own right link.
            assert !(node1.isFlag(RNode.RIGHT_SIBLING) && node1.getRightLink() != null);
            final Ref ref1 = node1.getRef();
            if (lockMode == LockMode.S && !store.needToLockSiblings()) {
                record(1, "ConcurrentScheduler", "lockSiblings", "no need to lock S siblings of %s", ref1);
                return -1;
            }
            if (node1.getRightLink() == null) // no siblings
                return 0;

            try {
                int count = 0;
                RNode<Ref, ?> node = node1;
                Ref ref = node.getRightLink();

                while (ref != null) {
                    count++;
                    record(1, "ConcurrentScheduler", "lockSiblings", "locking %s (siblings of %s)", ref, ref1);
                    lockNoSiblings(store, ref, lockMode);
                    node = (RNode<Ref, ?>) store.get(ref, txn);

                    ref = node.getRightLink();
                }
                if (Debug.isDebug())
                    record(1, "ConcurrentScheduler", "lockSiblings", "locked %s siblings of %s.", count, ref1);
                return count;
            } catch (ForkJoinLockSupport.Park p) {
                throw new AssertionError();
            }
        }

        <Ref> int unlockSiblings(ConcurrentStore<Ref, Txn> store, RNode<Ref, ?> node1, LockMode lockMode) {
            assert !(node1.isFlag(RNode.RIGHT_SIBLING) && node1.getRightLink() != null);
            final Ref ref1 = node1.getRef();
            if (node1.getRightLink() == null) // no siblings
                return 0;
            // The checks run in the opposite order from lockSiblings: a node with no right link
            // returns 0 before the S shortcut.
            if (lockMode == LockMode.S && !store.needToLockSiblings()) {
                record(1, "ConcurrentScheduler", "unlockSiblings", "no need to unlock S siblings of %s", ref1);
                return -1;
            }

            int count = 0;
            RNode<Ref, ?> node = node1;
            Ref ref = node.getRightLink();
            while (ref != null) {
                final Ref nextRef;
                count++;
                node = (RNode<Ref, ?>) store.get(ref, txn);

                // Under X each sibling's invariants are checked against the first node before it
                // is released.
                if (lockMode == LockMode.X)
                    verifyNodeInvariants(node, node1.getRef(), node1.getAABB(), true);

                nextRef = node.getRightLink();

                record(1, "ConcurrentScheduler", "unlockSiblings", "unlocking %s (sibling of %s)", ref, ref1);
                store.unlock(ref, lockMode, txn);
                ref = nextRef;
            }
            record(1, "ConcurrentScheduler", "unlockSiblings", "unlocked %s siblings of %s.", count, ref1);
            return count;
        }

        private <Ref> int downgradeSiblings(ConcurrentStore<Ref, Txn> store, RNode<Ref, ?> node1) {
            if (node1.getRightLink() == null) // no siblings
                return 0;

            int count = 0;
            RNode<Ref, ?> node = node1;
            Ref ref = node.getRightLink();
            while (ref != null) {
                count++;
                store.downgrade(ref, txn);
                node = (RNode<Ref, ?>) store.get(ref, txn);
                ref = node.getRightLink();
            }
            record(1, "ConcurrentScheduler", "downgradeSiblings", "downgraded %s siblings of %s.", count, node1.getRef());
            return count;
        }

        /**
         * Locks the root (and its siblings) and sets it in the given task data; returns the lock mode obtained
         */
        <Ref> LockMode getRootAndLock(TaskData<Ref> td, LockMode lockMode1) {
            // O first tries an unlocked optimistic read; if that fails the root is taken in P,
            // which is held as S below but reported back as P.
            if (lockMode1 == LockMode.O) {
                if (getRootOptimistic(td))
                    return LockMode.O;
                lockMode1 = LockMode.P; // could not obtain root optimistically, so let's lock it in S
            }

            reachedExecutionPoint(5);
            final ConcurrentStore<Ref, Txn> store = td.store;
            RNode<Ref, ?> rootNode = null;
            boolean lockedSiblings = false;
            int counter = 0;
            // The mode actually locked: P requested means an S lock is held and P is returned, and
            // X means an X lock plus the rearrangement check.
            LockMode lockMode = lockMode1 == LockMode.P ? LockMode.S : lockMode1;

            for (;;) {
                final Ref root = store.getRoot();
                if (Debug.isDebug())
                    record(1, "ConcurrentScheduler", "getRootAndLock", "root ref: %s, lockMode: %s counter: %s", root, lockMode, counter);
                lockNoSiblings(store, root, lockMode);

                // The root can change between reading and locking it, so it is read again under
                // the lock; a changed or deleted root is released and the loop tries again, with
                // the assertion capping it at 50 tries.
                if (root.equals(store.getRoot())) {
                    rootNode = (RNode<Ref, ?>) store.get(root, txn);
                    if (rootNode != null && !rootNode.isDeleted()) {
                        boolean rearranged = false;
                        if (lockMode == LockMode.X) { // rearrangeUp only makes sense for X
                            final RNode<R, ?> myRootNode = (RNode<R, ?>) rootNode;
                            record(1, "ConcurrentScheduler", "getRootAndLock", "locked root X - rearranging up.");
                            lockSiblings(store, rootNode, lockMode);
                            lockedSiblings = true;
                            // Under X, rearrangeUp may restructure the root. When it does, the
                            // locked node is no longer the root, so beforeUnlockX runs and the
                            // loop releases it and locks the new root.
                            if (myRootNode.rearrangeUp(this, null, 0, true)) {
                                myRootNode.beforeUnlockX(this);
                                rearranged = true;
                            }
                        }

                        if (!rearranged) {
                            reachedExecutionPoint(6);
                            assert root.equals(store.getRoot());
                            if (!lockedSiblings)
                                lockSiblings(store, rootNode, lockMode);
                            td.setRef(root);
                            prefetchAndVerifyInvariants(td);
                            return lockMode1;
                        }
                    }
                }
                record(1, "ConcurrentScheduler", "getRootAndLock", "root ref changed. unlocking");

                if (lockedSiblings) {
                    unlockSiblings(store, rootNode, lockMode);
                    lockedSiblings = false;
                }
                unlockNoSiblings(store, root, lockMode);
                counter++;
                assert counter < 50;
            }
        }
        
        /**
         * Spin and execution-point calls all delegate to this task's TaskAux.
         */
        void spinAwait(int iteration) {
            taskAux.spinAwait(iteration);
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
         * Reads the root and its version without a lock. The version must be non-negative and the
         * root unchanged after reading it; trees that are too low fall back to locking, and the
         * loop gives up once spinning passes 20 cycles.
         */
        private <Ref> boolean getRootOptimistic(TaskData<Ref> td) {
            final ConcurrentStore<Ref, Txn> store = td.store;
            assert OPTIMISTIC_LOCKING();
            Ref root;
            int version;
            int iter = 0;
            while (getSpinCycles() <= 20) {
                root = store.getRoot();
                version = store.getVersion(root, txn);
                // The root refs are compared by reference here.
                if (version >= 0 && store.getRoot() == root) {
                    final long spinDuration = getSpinTime();
                    if (spinDuration > 0)
                        getMonitor().addCollision(LockMode.S, spinDuration);

                    final RNode rootNode = (RNode) store.get(root, txn);
                    if (rootNode == null || rootNode.isDeleted())
                        return false;

                    if (rootNode.getLevel() <= getScheduler().OPTIMISTIC_LOCKING_HEIGHT) {
                        if (Debug.isDebug())
                            record(1, "ConcurrentScheduler", "getRootOptimistic", "root ref: %s, version: %s - low. returning false", root, version);
                        return false; // tree heigh isn't enough - obtain in S
                    }

                    td.setRef(root);
                    td.setVersion(version);
                    prefetchAndVerifyInvariants(td);
                    if (Debug.isDebug())
                        record(1, "ConcurrentScheduler", "getRootOptimistic", "root ref: %s, version: %s", root, version);
                    getMonitor().addOptimisticLockingNode();
                    return true;
                } else {
                    if (Debug.isDebug()) {
                        if (iter % 100 == 0)
                            record(1, "ConcurrentScheduler", "getRootOptimistic", "root ref: %s, version: %s - try again", root, version);
                    }
                    spinAwait(iter++);
                }
            }
            return false;
        }

        private void rearrangeRootUp(RNode<R, ?> rootNode) {
            rootNode.rearrangeUp(this, null, 0, true);
        }

        @Override
        public <T> void schedulePropagate(RNode<R, T> child) {
            // A propagate for the node this task is on is deferred to handlePropagate, after the
            // op; any other child gets a PropagateJob at once.
            if (child.getRef().equals(taskData.ref))
                taskData.propagate = true;
            else {
                record(0, "ConcurrentScheduler", "schedulePropagate", "immediately scheduling propagate (child: %s, taskData.ref: %s)", child, taskData.ref);
                submitPropagate(new PropagateJob<R, Txn>(getScheduler(), child.getRef(), child.getLevel()));
            }
        }

        final TaskData<R> createTaskData(ConcurrentStore<R, Txn> store) {
            // The default slot arrays hold twice the tree's M; M = 8 gives 16 slots, grown later
            // by ensureSufficientSize if a node and its siblings need more.
            return createTaskData(store, ((Integer) store.getParams().get(TreeParams.M)) * 2);
        }

        TaskData<R> createTaskData(ConcurrentStore<R, Txn> store, int arraySize) {
            return new TaskData<R>(store, arraySize);
        }

        @Override
        public <T> void schedule(final RNode<R, T> node, int index, LockMode lockMode, Operation<R, T> op) {
            assert taskData.getOd() != null;
            assert taskData.getObj() == node;
            assert node.getChild(this, index) != null || taskData.getOd() == null;
            assert lockMode != null;
            record(1, "ConcurrentScheduler", "schedule", "scheduling index: %s, lockMode: %s, op: %s (node: %s)", index, lockMode, op, node.getRef());
            schedule(node, taskData, op, index, lockMode);
        }

        @Override
        public <T, R2, T2> void scheduleJoin(final AABoundedRO<R> obj1, int index1, LockMode lockMode1, final AABoundedRO<R2> obj2, int index2, LockMode lockMode2, final Scheduler.JoinOperation<R, T, R2, T2> op) {
            throw new UnsupportedOperationException("This non-join task cannot schedule a join op");
        }

        /**
         * P requested for a node child of an X-locked node becomes X. A data descriptor records no
         * children. Scheduling X, or a second child, from an O node turns it into a held lock via
         * turnOtoS, because an optimistic walk continues with at most one non-X child.
         */
        private <Ref, T> void schedule(final RNode<Ref, T> node, TaskData<Ref> td, Operation<Ref, T> op, int index, LockMode lockMode) {
            assert !isBanSchedule();
            final OpDescriptor<Ref> curOd = td.getOd();
            assert curOd != null;
            if (lockMode == LockMode.P) {
                if (td.currentLockMode == LockMode.X && !node.isData((Task<Ref>) this, index)) {
                    // upgrade children to X
                    record(1, "ConcurrentScheduler", "schedule", "td.currentLockMode == LockMode.X so assigning lockMode = X");
                    lockMode = LockMode.X;
                }
            }

            if (!curOd.isData())
                td.add(index, op, lockMode);

            if (td.currentLockMode == LockMode.O && (lockMode == LockMode.X || td.getNumScheduledChildren() > 1))
                turnOtoS(td);
        }

        @Override
        public <T> void reschedule(Operation<R, T> op) {
            assert !isBanSchedule();
            // The reschedule runs on this same node in a new task, through
            // createRescheduleOpDescriptor.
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
         * Keeps the data item locked past handleLocks and returns its descriptor, which must later
         * go to unlockData(Object) while the job is finishing. It is refused for a P descriptor
         * whose lock was already finalized.
         */
        @Override
        public Object dontUnlockData() {
            assert taskData.getObj() instanceof Data;
            unlockData = false;
            record(1, "ConcurrentScheduler.Task", "dontUnlockData", "od: %s lockMode: %s txn: %s", taskData.getOd(), taskData.currentLockMode, txn);

            Job job = getJob();
            assert job instanceof DescendJob;

            final Data data = (Data) taskData.getObj();
            final OpDescriptor<R> od = taskData.getOd();
            if (od.lockMode == LockMode.P && taskData.currentLockMode != LockMode.P)
                throw new IllegalStateException("Cannot call don't unlock data after finalize lock.");

            od.scratch = Boolean.FALSE; // so we know whether unlock has been called
            return od;
        }

        @Override
        public <T> Data<R, T> getDataFromDescriptor(final Object descriptor) {
            // Reads the descriptor's data item in this task's transaction.
            final OpDescriptor<R> od = (OpDescriptor<R>) descriptor;
            return (Data<R, T>) getJob().store.get(od.ref, txn);
        }

        @Override
        public R getParentFromDescriptor(final Object descriptor) {
            final OpDescriptor<R> od = (OpDescriptor<R>) descriptor;
            return od.parentRef;
        }

        @Override
        public void unlockData(Object descriptor) {
            // Repeat calls are ignored through od.scratch. Allowed only while the job is
            // FINISHING, from a task with no current descriptor. A P descriptor first gives back
            // its count on the parent, and its lock is then X when the parent was X and S
            // otherwise, matching how prepareCont locked it.
            assert taskData.getOd() == null;
            final OpDescriptor<R> od = (OpDescriptor<R>) descriptor;
            record(1, "ConcurresntScheduler.Task", "unlockData", "Unlocking %s", od);
            assert od.scratch instanceof Boolean;
            if (od.scratch == Boolean.TRUE) { // unlock has already been called
                record(1, "ConcurresntScheduler.Task", "unlockData", "od has already been unlocked. aborting.");
                return;
            }
            od.scratch = Boolean.TRUE;

            if (getJob().getState() != Job.State.FINISHING) // only allow unlockData() during finish
                throw new IllegalStateException("Job is in state " + getJob().getState() + " while this method must be called when job is FINISHING");

            final Data<R, ?> data = (Data<R, ?>) getJob().store.get(od.ref, txn);
            LockMode lockMode = od.lockMode;
            if (lockMode == LockMode.P) {
                decrementParentLock(od, getJob().store);
                if (od.parentLockMode == LockMode.X)
                    lockMode = LockMode.X;
                else
                    lockMode = LockMode.S;
            }
            record(1, "ConcurresntScheduler.Task", "unlockData", "Unlocking %s %s txn: %s", data.getRef(), lockMode, txn);
            getStore().unlock(data.getRef(), lockMode, txn);
        }

        @Override
        public AABoundedRO<R> get(R reference) {
            return getStore().get(reference, txn);
        }

        @Override
        public void removeUnlockedDataFromStore(R ref) {
            // A data item this task does not hold is X-locked only for the removal.
            lockNoSiblings(getStore(), ref, LockMode.X);
            removeFromStore(ref);
            unlockNoSiblings(getStore(), ref, LockMode.X);
        }

        @Override
        public void bifurcate() {
            // Only a request; lockCouple reads it after the op returns and records the
            // bifurcation.
            taskData.requestBifurcate = true;
        }

        @Override
        public void upgradeAllNodeLocksToX() {
            record(1, "ConcurrentScheduler", "upgradeAllLocksToX", "upgrading locks to X");
            upgradeAllNodeLocksToX(taskData);
        }

        private <Ref> void upgradeAllNodeLocksToX(TaskData<Ref> td) {
            // putLock only raises a slot's mode, so scheduled S or P node slots become X and X
            // stays X.
            for (int i = 0; i < taskData.size(); i++) {
                if (td.ops[i] != null && !td.isData(i))
                    td.putLock(i, LockMode.X);
            }
        }

        void reset() {
            taskData.reset();
        }

        /**
         * Runs one descriptor: lock and load (prepareCont), run the op
         * (contAndRetryIfFinalizeLock), then pass on locks and submit children (handleTasks). Any
         * Retry that reaches the outermost handler restarts the job's op from the root via
         * retryOperation. A UserException from the op becomes the job's exception, but handleTasks
         * still runs so the locks are released.
         */
        protected void cont(OpDescriptor<R> od) {
            record(1, "ConcurrentScheduler", "cont", "executing od %s txn: %s", od, txn);
            try {
                try {
                    try {
                        prepareCont(od);
                        contAndRetryIfFinalizeLock();
                    } catch (ForkJoinLockSupport.Park p) {
                        throw p;
                    } catch (Throwable e) {
                        // Under O the node was read without a lock, so any failure is turned into
                        // a Retry instead of being reported.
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
                } catch (Throwable e) {
                    // The same conversion for handleTasks, except when propagation during descend
                    // is on.
                    if (taskData.currentLockMode == LockMode.O && !PROPAGATE_DURING_DESCEND())
                        Retry.retry();
                    Exceptions.rethrow(e);
                }
            } catch (Retry retry) {
                retryOperation(od);
            }
        }

        /**
         * Restarts from the root with a fresh descriptor that counts one more retry: below
         * RETRY_LIMIT it tries O again, after that it uses the job's own mode. With a limit of 3,
         * retries 1 and 2 use O and retry 3 uses the job's mode.
         */
        private void retryOperation(OpDescriptor<R> od) {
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
         * The execution point picks the mode first: label 5 with a non-S descriptor means P, and
         * labels 100 and above mean X. A non-root descriptor is locked here only at labels below 6
         * or exactly 100, and not when optimistic coupling succeeds for an O descriptor.
         */
        protected <Ref> void prepareCont(TaskData<Ref> td, OpDescriptor<Ref> od) {
            final int executionPoint = getExecutionPoint();
            LockMode lockMode = od.lockMode;
            if (executionPoint == 5 && od.lockMode != LockMode.S)
                lockMode = LockMode.P;
            else if (executionPoint >= 100)
                lockMode = LockMode.X;
            if (Debug.isDebug())
                record(1, "ConcurrentScheduler", "prepareCont", "ref: %s executionPoint: %d od.lockMode: %s lockMode: %s", od.ref, executionPoint, od.lockMode, lockMode);

            if (!od.isRoot() && (executionPoint < 6 | executionPoint == 100)
                    && (lockMode != LockMode.O || !optimisticLockCouple(td, od))) {
                if (lockMode == LockMode.O)
                    lockMode = LockMode.P;
                LockMode lockMode1 = lockMode;
                // A P data child of an X parent is locked X at once; every other P is held as S
                // until finalizeLock.
                if (lockMode == LockMode.P) {
                    lockMode1 = od.isData() & od.parentLockMode == LockMode.X ? LockMode.X : LockMode.S;
                    record(1, "ConcurrentScheduler", "prepareCont", "lock is provisional and %s so locking %s - %s", od.isData() ? "data" : "not data", lockMode1, od.ref);
                    lockNoSiblings(td.store, od.ref, lockMode1);
                } else if (DEFERRED_LOCKING() && !od.isLocked()) {
                    if (od.isRescheduled())
                        record(1, "ConcurrentScheduler", "prepareCont", "rescheduled op on %s", od.ref);
                    else {
                        record(1, "ConcurrentScheduler", "prepareCont", "locking %s %s", lockMode1, od.ref);
                        lockNoSiblings(td.store, od.ref, lockMode1);
                        if (!(PROPAGATE_DURING_DESCEND() & od.lockMode == LockMode.X & od.parentLockMode == LockMode.X)
                                && od.parentLockMode != LockMode.O)
                            decrementParentLock(od, td.store);
                    }
                }

                // Under an O parent, the parent's version must still be the one read when this
                // child was scheduled; if not, the new lock is dropped and the op retried.
                if (lockMode1 != null && od.parentLockMode == LockMode.O) {
                    final int currentParentVersion = td.store.getVersion(od.parentRef, txn);
                    if (currentParentVersion != od.parentVersion) {
                        if (Debug.isDebug())
                            record(1, "ConcurrentScheduler", "prepareCont", "%s - locked and parent O -> retry because od.parentVersion: %s, currentVersion: %s", od.ref, od.parentVersion, currentParentVersion);
                        unlockNoSiblings(td.store, od.ref, lockMode1);
                        record(1, "ConcurrentScheduler", "prepareCont", "RETRY");
                        Retry.retry();
                    }
                }

                // A node that vanished is only possible with O involved; its lock is dropped and
                // the op retried. A rescheduled op on the same node does not lock the siblings
                // again.
                if (!od.isData()) {
                    final RNode node = (RNode) td.store.get(od.ref, txn);
                    if (node == null || node.isDeleted()) {
                        assert od.lockMode == LockMode.O || od.parentLockMode == LockMode.O;
                        if (od.lockMode != LockMode.O)
                            unlockNoSiblings(td.store, od.ref, od.lockMode == LockMode.X ? LockMode.X : LockMode.S);
                        Retry.retry();
                    }
                    if (od.ref != null & !od.isRescheduled())
                        lockSiblings(td.store, node, lockMode1 == LockMode.X ? LockMode.X : LockMode.S);
                }
            }

            td.setOd(od);
            prefetchAndVerifyInvariants(td);
            // The root is found and locked only after setOd; for a root descriptor the mode it
            // returns (O, P, S or X) replaces the requested one.
            if (od.isRoot())
                lockMode = getRootAndLock(td, lockMode);

            if (lockMode != LockMode.O) {
                if (executionPoint >= 100)
                    reachedExecutionPoint(101);
                else
                    reachedExecutionPoint(6);
            }

            record(1, "ConcurrentScheduler", "prepareCont", "ref: %s setting currentLockMode to %s", td.getRef(), lockMode);
            td.currentLockMode = lockMode;
            // X is held exactly when the mode is X, or for a P data child of an X parent.
            assert td.store.amHoldingX(td.getRef(), txn) == (lockMode == LockMode.X || lockMode == LockMode.P & od.isData() & od.parentLockMode == LockMode.X);

            // An O node that turns out missing or deleted forces a retry.
            if (td.getObj() == null || td.getObj().isDeleted()) {
                assert od.lockMode == LockMode.O;
                Retry.retry();
            }
        }

        /**
         * Optimistic step to a child: it spins while the child's version reads -1 and returns
         * false after more than 20 spin cycles, so the caller locks for real. The parent's version
         * must then be unchanged, or Retry is thrown.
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
            final long spinDuration = getSpinTime();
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
         * A Retry from cont1 with a real lock held, such as the one finalizeLock throws after an
         * upgrade, resets the task data and runs the op once more, now with the upgraded lock. If
         * O is involved on this node or its parent, the Retry goes on up to restart from the root.
         */
        protected void contAndRetryIfFinalizeLock() {
            try {
                cont1();
            } catch (Retry ex) {
                if (taskData.currentLockMode == LockMode.O || taskData.getOd().parentLockMode == LockMode.O)
                    Retry.retry();
                assert taskData.getOd().lockMode == LockMode.P || taskData.getOd().lockMode == LockMode.O;
                assert taskData.getOd().isRoot() || taskData.currentLockMode == LockMode.X;
                reset();
                cont1();
            }
        }

        /**
         * Skips the op once the job has failed. A pending demote runs before the op, and after a
         * node op under X, postWrite is called on the node before anything is released.
         */
        protected void cont1() {
            if (hasException()) {
                record(1, "ConcurrentScheduler", "cont1", "has exception %s. Aborting ", getJob().getException());
                return;
            }

            final OpDescriptor<R> od = taskData.getOd();
            if (Debug.isAssertionsEnabled())
                assertOpAABBisContainedInJobsStartingNode(od);

            // The job is set on the thread so jobs created by the op are attached to it through
            // runOrAppenJob.
            getScheduler().setCurrentTransaction(getJob());
            try {
                if (od.demote != null) {
                    record(1, "ConcurrentScheduler", "cont1", "running demote %s", od.demote);
                    od.demote.run(this, (RNode) taskData.getObj());
                }
                record(1, "ConcurrentScheduler", "cont1", "running op %s on %s (%s)", od.op, taskData.getRef(), taskData.getObj().getAABB());
                if (od.op != null) {
                    if (od.isData())
                        od.op.run(this, (Data) taskData.getObj());
                    else {
                        od.op.run(this, (RNode) taskData.getObj());
                        if (taskData.currentLockMode == LockMode.X)
                            postWrite(taskData);
                    }
                }
            } finally {
                getScheduler().setCurrentTransaction(null);
            }
        }

        /**
         * At the job's starting node, the op's box must be valid and lie inside the node's box
         * unless the node is the root.
         */
        private void assertOpAABBisContainedInJobsStartingNode(OpDescriptor<R> od) {
            if (taskData.ref.equals(getJob().startingRef)) {
                final AABB opAABB = od.getOp().getAABB();
                if (opAABB != null) {
                    assert opAABB.isValid();
                    try {
                        assert ((RNode) taskData.getObj()).isRoot() || taskData.getObj().getAABB().contains(opAABB);
                    } catch (IKnowWhatImDoing ex) {
                        // nothing to verify
                    }
                }
            }
        }

        /**
         * Under deferred locking with propagate-during-descend, an X child of an X parent that is
         * not a reschedule pushes its changes to the parent and gives back its parent count here,
         * so no propagate job is submitted for it. Then the node's locks are passed on, scheduled
         * children and any reschedule are submitted, and the descriptor is cleared last.
         */
        public void handleTasks() {
            final OpDescriptor<R> od = taskData.getOd();
            boolean propagated = false;
            if (DEFERRED_LOCKING()
                    && !(od.ref != null & !od.isData() & od.parentRef == od.ref)
                    && PROPAGATE_DURING_DESCEND()
                    && (od.lockMode == LockMode.X & od.parentLockMode == LockMode.X)) {
                postLockChild(od.ref, od.parentRef, true);
                decrementParentLock(od, taskData.store);
                propagated = true;
            }
            handleLocks();
            if (!propagated)
                handlePropagate();
            if (taskData.getNumScheduledChildren() > 0 | taskData.rescheduleOp != null)
                submitTasks(taskData.getOds());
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
         * A data item is released unless dontUnlockData was called. A node either continues
         * optimistically, or passes its lock on to its children: by counting (deferred) or by
         * locking each child now (lockCouple).
         */
        private <Ref> void handleLocks(TaskData<Ref> td) {
            final OpDescriptor<Ref> od = td.getOd();
            if (od.isData()) {
                if (unlockData)
                    unlockData(td);
            } else if (!attemptContinueOptimistic(taskData)) {
                if (DEFERRED_LOCKING())
                    prepareDeferredLocking(td);
                else
                    lockCouple(td);
            }
        }

        /**
         * Continues an O walk without locks: the node's version must be unchanged (else Retry),
         * the node must be more than one level above OPTIMISTIC_LOCKING_HEIGHT, and the single
         * scheduled child, if any, must be a node, which is then marked O. With a height of 2, a
         * level-3 node returns false and its children get real locks.
         */
        private <Ref> boolean attemptContinueOptimistic(TaskData<Ref> td) {
            if (OPTIMISTIC_LOCKING() && td.currentLockMode == LockMode.O) {
                final int currentVersion = td.store.getVersion(td.getRef(), txn);
                if (currentVersion != td.getVersion()) {
                    if (Debug.isDebug())
                        record(1, "ConcurrentScheduler", "attemptContinueOptimistic", "RETRY ref: %s - retrying. taskData.version: %s currentVersion: %s", td.getRef(), td.version, currentVersion);
                    Retry.retry();
                }

                final RNode node = (RNode) td.getObj();
                if (node.getLevel() <= getScheduler().OPTIMISTIC_LOCKING_HEIGHT + 1) {
                    record(1, "ConcurrentScheduler", "attemptContinueOptimistic", "ref: %s - low. returning false", td.getRef());
                    return false;
                }

                assert td.getNumScheduledChildren() <= 1;
                int scheduledChild = -1;
                final int size = td.size();
                for (int i = 0; i < size; i++) {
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
         * Lock coupling without deferral: each scheduled child is locked while this node is still
         * held, then this node is released unless something still needs it: O holds no lock, a
         * reschedule or a provisional child keeps it, and so does a bifurcation with the
         * transaction kept open.
         */
        private <Ref> void lockCouple(TaskData<Ref> td) {
            record(1, "ConcurrentSchedulerTask", "lockCouple", "");
            assert !DEFERRED_LOCKING();
            final OpDescriptor<Ref> parentOd = td.getOd();
            assert parentOd != null;
            assert !parentOd.isData();
            final boolean joinedTree = td != taskData;

            // A P node still held as S is finalized to S before its children are locked.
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
                if (td.currentLockMode == LockMode.O)
                    unlockParent = false;
                if (td.rescheduleOp != null)
                    unlockParent = false;
                numScheduledChildren = 0;
                scheduledChild = -1;
                final int size = td.size();
                for (int i = 0; i < size; i++) {
                    final Object op = td.ops[i];
                    if (op != null) {
                        // scheduledChild ends as the only scheduled index, or -1 once a second one
                        // is found; slots 3 and 5 give 3, then -1.
                        scheduledChild = ++numScheduledChildren == 1 ? (short) i : -1;
                        final LockMode lockMode = td.getLock(i);
                        final Ref childRef = td.getRef(i);
                        assert lockMode == LockMode.S || !joinedTree : "Join may not lockX the joined tree";
                        // Provisional children lock themselves later. Each adds one to this node's
                        // lock counter, unless the node is O, and keeps the node locked until it
                        // decrements that counter.
                        if (td.isProvisionalLock(i)) {
                            unlockParent = false;
                            if (td.currentLockMode != LockMode.O) {
                                record(1, "ConcurrentScheduler", "lockCouple", "incrementing counter %s for child %s", td.getRef(), childRef);
                                td.store.addLockCounter(td.makeOrGetLockCounter(), td.ref, td.currentLockMode, txn, 1);
                            }
                        } else {
                            lockNoSiblings(td.store, childRef, lockMode);
                            record(1, "ConcurrentScheduler", "lockCouple", "locked ref %s (index %s). marking as locked", childRef, i);
                            td.markLocked(i);
                            assert td.getLocked(i) != null;

                            // Under propagate-during-descend, an X node child of an X node is
                            // propagated right away. A nonzero change means this node's children
                            // moved: the loop stops, the locks taken so far have been undone, and
                            // the op reruns through cont1 before locking again.
                            if (PROPAGATE_DURING_DESCEND() && parentOd.lockMode == LockMode.X && lockMode == LockMode.X && !td.isData(i)) {
                                assert !joinedTree;
                                final int c = propagateInDescend(taskData, (R) childRef, i, op);
                                if (c != 0) {
                                    change = c;
                                    break;
                                }
                            }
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

            assert td.getNumScheduledChildren() == numScheduledChildren : "numChildrenScheduled: " + numScheduledChildren + " td.getNumScheduledChildren: " + td.getNumScheduledChildren();
            assert td.getScheduledChild() == scheduledChild || (td.getScheduledChild() == -1 && numScheduledChildren == 1) : "scheduledChild: " + scheduledChild + " td.getScheduledChild(): " + td.getScheduledChild() + " numChildrenScheduled: " + numScheduledChildren + " td.getNumScheduledChildren: " + td.getNumScheduledChildren();

            // Under O with a child scheduled, the node's version must not have changed while the
            // child was locked; otherwise the child's S lock (unless it was P) is dropped and the
            // op retried.
            if (td.currentLockMode == LockMode.O) {
                assert td.getNumScheduledChildren() <= 1;
                final int currentVersion = td.store.getVersion(td.getRef(), txn);
                if (numScheduledChildren > 0 && currentVersion != td.version) {
                    if (Debug.isDebug())
                        record(1, "ConcurrentSchedulerTask", "lockCouple", "RETRY ref: %s - retrying. taskData.version: %s currentVersion: %s", td.getRef(), td.version, currentVersion);
                    if (td.getLock(scheduledChild) != LockMode.P)
                        unlockNoSiblings(td.store, td.getRef(scheduledChild), LockMode.S);
                    record(1, "ConcurrentSchedulerTask", "lockCouple", "RETRY");
                    Retry.retry();
                }
            }

            // A bifurcation is recorded once per path, on the first node that asks for it,
            // schedules more than one child or schedules a single data child; with the transaction
            // kept open the node stays locked.
            if (!joinedTree && !parentOd.isBifurcated() && (td.requestBifurcate || numScheduledChildren > 1
                    || numScheduledChildren == 1 && td.isData(scheduledChild))) {
                getJob().setBifurcation(this);
                if (getJob().isKeepTransactionOpen())
                    unlockParent = false;
            }

            if (unlockParent)
                unlock(td);
        }

        /**
         * Deferred alternative to lockCouple: the node adds one count per scheduled child, plus
         * one for a reschedule, to its lock counter. Each child locks itself in prepareCont and
         * decrements the counter, so whichever finishes last releases the node; 3 children and a
         * reschedule add 4.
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

            final int numScheduledChildren = td.getNumScheduledChildren();
            // A rescheduled op runs on the same node and reuses that node's counter.
            if (parentOd.isRescheduled())
                td.lockCounter = parentOd.parentLockCounter;

            // With nothing scheduled the node is released now, except under O, which holds
            // nothing, or for a reschedule, whose count is given back below.
            if (numScheduledChildren > 0 | td.rescheduleOp != null) {
                td.store.addLockCounter(td.makeOrGetLockCounter(), td.getRef(), td.currentLockMode, txn, numScheduledChildren + (td.rescheduleOp != null ? 1 : 0));
                assert !parentOd.isRescheduled() || td.lockCounter == parentOd.parentLockCounter;
                if (Debug.isDebug())
                    record(1, "ConcurrentSchedulerTask", "prepareDeferredLocking", "Increased lock counter for %s by %s", td.getRef(), numScheduledChildren + (td.rescheduleOp != null ? 1 : 0));

                if (!joinedTree && !parentOd.isBifurcated()
                        && (numScheduledChildren > 1 || numScheduledChildren == 1 && td.isData(td.getScheduledChild())))
                    getJob().setBifurcation(this);
            } else if (td.currentLockMode != LockMode.O & !parentOd.isRescheduled())
                unlock(td);

            if (parentOd.isRescheduled()) {
                record(1, "ConcurrentSchedulerTask", "prepareDeferredLocking", "Decrementing counter for rescheduled op on %s", td.getRef());
                decrementParentLock(parentOd, td.store);
            }
        }

        /**
         * Locks the child's siblings X and calls postLockChild so the child's changes reach this
         * node now. A nonzero change means this node's children shifted: locks up to and including
         * slot i are released and every slot except demotes is cleared before the op reruns.
         */
        private int propagateInDescend(TaskData<R> td, R childRef, int i, Object op) {
            final RNode<R, ?> node = (RNode<R, ?>) td.getObj();
            final RNode childNode = (RNode) td.store.get(childRef, txn);
            lockSiblings(td.store, childNode, LockMode.X);

            R[] refsForAssertion = null;
            // While this flag is set, putLock asserts, so postLockChild cannot schedule into this
            // task data.
            td.inLockCouplePostLockChild = true;
            final int change = postLockChild(childRef, td.getRef(), true);
            td.inLockCouplePostLockChild = false;
            record(1, "ConcurrentScheduler", "propagateInDescend", "change = %s.", change);
            if (change != 0) {
                record(1, "ConcurrentScheduler", "propagateInDescend", "retrying");
                undoLocks(td, i);
                td.resetAllButDemotes();
                undoDemotes(td, i, node);
            }
            if (td.refs != null)
                refsForAssertion = td.refs;
            assert verifyNodeChildren(node, refsForAssertion);
            assert childNode.getRightLink() == null;
            return change;
        }

        /**
         * Removes the demotes scheduled in slot i, unscheduling the slot when nothing else is
         * left, and undoes each of them on the node.
         */
        private void undoDemotes(TaskData<R> td, int i, RNode<R, ?> node) {
            final Object op = td.ops[i];
            if (op == null)
                return;

            boolean unschedule = false;
            final ArrayList<Demote> demotes = new ArrayList<Demote>();
            if (op instanceof Demote) {
                demotes.add((Demote) op);
                unschedule = true;
            } else if (op instanceof List) {
                final List<Operation> ops = (List<Operation>) op;
                assert !ops.isEmpty() : " i: " + i;
                for (Iterator<Operation> it = ops.iterator(); it.hasNext();) {
                    final Operation op1 = it.next();
                    if (op1 instanceof Demote) {
                        demotes.add((Demote) op1);
                        it.remove();
                    }
                }
                if (ops.isEmpty())
                    unschedule = true;
            }

            if (unschedule) {
                td.ops[i] = null;
                td.numScheduledChildren--;
                td.scheduledChild = -1;
                td.clearNodeData(i);
            }

            for (Demote d : demotes)
                d.undo(this, node);
        }

        private <Ref> void undoLocks(TaskData<Ref> td, int lastIndex) {
            // Inclusive of lastIndex, so the child that caused the change is released too. Only
            // slots marked as locked are released, X ones together with their siblings.
            for (int j = 0; j <= lastIndex; j++) {
                final Ref undoRef = td.getRef(j);
                if (td.ops[j] != null && !td.isProvisionalLock(j)) {
                    final LockMode lm = td.getLocked(j);
                    if (lm != null) {
                        if (lm == LockMode.X)
                            unlock(td.store, undoRef, lm, td.isData(j));
                        else
                            unlockNoSiblings(td.store, undoRef, lm);
                    }
                }
            }
        }

        /**
         * Snapshot of the node's child refs in index order.
         */
        private R[] captureNodeChildren(RNode<R, ?> node) {
            final int numChildren = node.getNumChildren(this);
            final R[] refs = (R[]) new Object[numChildren];
            for (int i = 0; i < numChildren; i++)
                refs[i] = node.getChild(this, i);
            return refs;
        }

        /**
         * Slots where the recorded or the current child is null are not compared; the result is
         * true when no other slot differs.
         */
        private boolean verifyNodeChildren(RNode<R, ?> node, R[] refs) {
            if (refs == null)
                return true;
            final int numChildren = node.getNumChildren(this);
            for (int i = 0; i < refs.length && i < numChildren; i++) {
                if (refs[i] != null && node.getChild(this, i) != null && !Objects.equal(node.getChild(this, i), refs[i])) {
                    if (Debug.isDebug())
                        record(1, "ConcurrentTask", "verifyNodeChildren", "Change in index %d of %s - prev: %s, now: %s (op: %s)", i, this, refs[i], node.getChild(this, i), taskData.ops[i]);
                    return false;
                }
            }
            return true;
        }

        /**
         * Turns an O node into a held S lock, siblings included: the version read under the lock
         * must equal the one seen optimistically, or the lock is dropped and the op retried. The
         * node then counts as P.
         */
        private <Ref> void turnOtoS(TaskData<Ref> td) {
            record(1, "ConcurrentScheduler", "turnOtoS", "ref: %s", td.getRef());
            reachedExecutionPoint(5);
            final int currentVersion;
            try {
                lock(td.store, td.getRef(), LockMode.S, false);
                currentVersion = td.store.getVersionLocked(td.getRef(), txn);
            } catch (Exception e) {
                // Any Exception thrown while locking is wrapped in an Error here.
                throw new Error("Cannot handle exception here", e);
            }
            reachedExecutionPoint(6);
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
         * Exceptions are wrapped as InternalException; Retry is an Error and passes through
         * unchanged.
         */
        @Override
        public boolean finalizeLock(LockMode lockMode) {
            try {
                return finalizeLock(taskData.store, taskData, lockMode);
            } catch (Exception e) {
                throw new InternalException(e);
            }
        }

        /**
         * A P data child of an X parent is already held X (see prepareCont), so finalizing to S
         * downgrades it and finalizing to X needs no upgrade.
         */
        private <Ref> boolean isDataP(OpDescriptor<Ref> od) {
            return od.isData() & od.lockMode == LockMode.P & od.parentLockMode == LockMode.X;
        }

        /**
         * Turns a P or O lock into S or X. It returns false with nothing changed when the
         * descriptor is neither P nor O, the target is already current, or O is asked for S.
         * Raising a real S to X is refused with an exception. When the upgrade may have let
         * another writer in, it throws Retry so the op reruns with the new lock held; a normal
         * return is always false.
         */
        private <Ref> boolean finalizeLock(ConcurrentStore<Ref, Txn> store, TaskData<Ref> td, LockMode lockMode) {
            assert lockMode != null && lockMode != LockMode.P && lockMode != LockMode.O;
            if (td.currentLockMode == LockMode.S && lockMode == LockMode.X)
                throw new RuntimeException("Cannot upgrade lock");
            if (td.getOd().lockMode != LockMode.P && td.getOd().lockMode != LockMode.O || lockMode == td.currentLockMode)
                return false;
            if (lockMode == LockMode.S && td.currentLockMode == LockMode.O)
                return false;
            if (!unlockData)
                throw new IllegalStateException("Cannot call finalizeLock after dontUnlockData.");

            final OpDescriptor<Ref> od = td.getOd();
            assert od != null;
            record(1, "ConcurrentScheduler", "finalizeLock", "finalizing lock for ref %s, lockMode: %s", td.getRef(), lockMode);
            final Ref ref = td.getRef();
            final boolean isRoot = od.isRoot();

            if (lockMode == LockMode.S & (td.currentLockMode == LockMode.X || isDataP(od))) {
                assert store.amHoldingX(ref, txn);
                // A Composite op keeps its X lock.
                if (!(od.op instanceof Composite)) {
                    record(1, "ConcurrentScheduler", "finalizeLock", "downgrading from X to S");
                    downgrade(store, ref, od.isData());
                    td.currentLockMode = lockMode;
                }
                return false;
            }

            boolean retry = false;
            // The root is not upgraded in place: its S lock is dropped (an O root holds none) and
            // the root is locked X again through getRootAndLock, which may find a different root,
            // so the op always reruns.
            if (isRoot && lockMode == LockMode.X && td.currentLockMode != LockMode.X) {
                record(1, "ConcurrentScheduler", "finalizeLock", "root.  unlocking %s", ref);
                if (td.currentLockMode != LockMode.O)
                    unlock(store, ref, LockMode.S, false);
                reachedExecutionPoint(100);
                getRootAndLock(td, LockMode.X);
                reachedExecutionPoint(101);
                verifyNodeInvariants((RNode) td.getObj(), null, null, false);
                record(1, "ConcurrentScheduler", "finalizeLock", "root. set ref to %s", td.getRef());
                retry = true;
            } else {
                assert lockMode != td.currentLockMode;
                final boolean upgrade;
                if (lockMode == LockMode.X & isDataP(od))
                    upgrade = false;
                else if (lockMode == LockMode.X & td.currentLockMode != LockMode.X) {
                    final LockMode currentLockMode = td.currentLockMode;
                    // From P, the version is saved before S is released, so after X is taken the
                    // code can tell whether anyone wrote in between; without optimistic locking
                    // there is no version and the op always reruns.
                    if (currentLockMode == LockMode.P) {
                        if (OPTIMISTIC_LOCKING())
                            td.setVersion(td.store.getVersionLocked(ref, txn));
                        unlock(store, ref, LockMode.S, false);
                        td.currentLockMode = null;
                    }
                    reachedExecutionPoint(100);
                    lockNoSiblings(store, ref, LockMode.X);
                    reachedExecutionPoint(101);
                    upgrade = true;

                    if (OPTIMISTIC_LOCKING()) {
                        final int currentVersion = td.store.getVersionLocked(ref, txn);
                        if (Debug.isDebug())
                            record(1, "ConcurrentScheduler", "finalizeLock", "ref: %s taskData.version: %s currentVersion: %s", td.getRef(), td.getVersion(), currentVersion);
                        retry = currentVersion != td.getVersion();
                    } else
                        retry = true;

                    // With O involved a rerun on this node is not used: the X lock is dropped and
                    // the whole op restarts.
                    if (retry && (currentLockMode == LockMode.O || td.getOd().parentLockMode == LockMode.O)) {
                        record(1, "ConcurrentScheduler", "finalizeLock", "ref: %s currentLockMode == O and retrying.", td.getRef());
                        unlockNoSiblings(store, ref, LockMode.X);
                        record(1, "ConcurrentScheduler", "finalizeLock", "RETRY");
                        Retry.retry();
                    }
                } else
                    upgrade = false;

                // Once finalized, this child gives back its count on the parent, except for the
                // root or under an O parent.
                if (!isRoot && td.getOd().parentLockMode != LockMode.O)
                    decrementParentLock(od, store);
                if (upgrade)
                    lockSiblings(store, (RNode) td.getObj(), LockMode.X);
            }
            td.currentLockMode = lockMode;
            if (retry)
                Retry.retry();
            return retry;
        }

        <Ref> void unlock(TaskData<Ref> td) {
            // Releases the task's current node in its current mode; an X node goes through
            // beforeUnlockX first.
            final LockMode lockMode = td.currentLockMode;
            assert lockMode != LockMode.P;
            final OpDescriptor<Ref> od = td.getOd();
            record(1, "ConcurrentScheduler", "unlock(TaskData)", "unlock ref: %s", td.getRef());
            if (!od.isData() && lockMode == LockMode.X)
                beforeUnlockX(taskData);
            unlock(td.store, td.getRef(), lockMode, od.isData());
        }

        <Ref> void decrementParentLock(OpDescriptor<Ref> od, ConcurrentStore<Ref, Txn> store) {
            // Gives back one count on the parent's counter; the child that brings it to zero
            // releases the parent, calling beforeUnlockParentX first when it was X.
            final LockMode lockMode = od.parentLockMode;
            assert lockMode != LockMode.P;
            record(1, "ConcurrentScheduler", "decrementParentLock", "decrementing parentLock. parent: %s", od.parentRef);
            final int c;
            if ((c = store.decLockCounter(od.parentLockCounter, od.parentRef, lockMode, txn)) == 0) {
                if (lockMode == LockMode.X) {
                    assert store == getStore();
                    beforeUnlockParentX((OpDescriptor<R>) od);
                }
                unlock(store, od.parentRef, lockMode, false);
            }
            assert c >= 0 : "op = " + od.op;
        }

        /**
         * A P data child, whose parent was X so it is already held X, is finalized to X before
         * release.
         */
        private <Ref> void unlockData(TaskData<Ref> td) {
            if (td.currentLockMode == LockMode.P) {
                assert td.getOd().parentLockMode == LockMode.X;
                finalizeLock(td.store, td, LockMode.X);
            }
            unlock(td);
        }

        /**
         * The executor decides how the descriptors run.
         */
        protected void submitTasks(Collection<? extends OpDescriptor<R>> ods) {
            record(1, "ConcurrentSchedulerTask", "submitTasks", "submitting ods");
            executor.submitTasks(this, ods);
        }

        /**
         * Propagate jobs go through scheduler.execute like any other job.
         */
        protected void submitPropagate(PropagateJob<R, Txn> pt) {
            record(1, "ConcurrentSchedulerTask", "submitPropagate", "submitting %s", pt);
            getScheduler().execute(pt);
        }

        /**
         * Nodes and data items created by a task start X-locked by it.
         */
        @Override
        public <T> RNode<R, T> createNode(AABB aabb, int level) {
            final RNode<R, T> node = super.createNode(aabb, level);
            lockNoSiblings(node.getRef(), LockMode.X);
            return node;
        }

        @Override
        public <T> Data<R, T> createData(AABB aabb, T obj) {
            final Data<R, T> data = super.createData(aabb, obj);
            lockNoSiblings(data.getRef(), LockMode.X);
            return data;
        }

        private void postWrite(TaskData<R> td) {
            final RNode<R, ?> node = (RNode<R, ?>) td.getObj();
            record(1, "ConcurrentScheduler", "postWrite", "calling postWrite on %s", node.getRef());
            node.postWrite(this);
        }

        /**
         * Verifies the node against the parent ref and bounds carried by its descriptor.
         */
        private void beforeUnlockX(TaskData<R> td) {
            final RNode<R, ?> node = (RNode<R, ?>) td.getObj();
            final OpDescriptor<R> od = td.getOd();
            beforeUnlockX(node, od.parentRef, od.boundsInParent, true);
        }

        /**
         * When the child being finished was a data item, postWrite is called on the parent first.
         */
        private void beforeUnlockParentX(OpDescriptor<R> childOd) {
            final RNode<R, ?> node = (RNode<R, ?>) getStore().get(childOd.parentRef, txn);
            if (childOd.isData())
                node.postWrite(this);
            beforeUnlockX(node, null, null, true);
        }

        private void beforeUnlockX(RNode<R, ?> node, R parentRef, AABB boundsInParent, boolean descend) {
            record(1, "ConcurrentScheduler", "beforeUnlockX", "calling beforeUnlockX on %s", node.getRef());
            node.beforeUnlockX(this);
            verifyNodeInvariants(node, parentRef, boundsInParent, descend);
        }

        @Override
        public R propagate(R child) {
            // Locks the parent before the child, then checks that the child is live and still has
            // the same parent; a deleted child unlocks both and returns null, and a changed parent
            // unlocks both and loops. On success the parent stays X-locked with its siblings as
            // this task's descriptor, the child is released after super.propagate, and the parent
            // ref is returned; a null parent means the child is the root.
            try {
                record(1, "ConcurrentScheduler", "propagate", "propagate child %s", child);
                AABoundedRO<R> c = null;
                for (;;) {
                    final R parent = getStore().getParent(child);
                    record(1, "ConcurrentScheduler", "propagate", "parent of child %s is %s", child, parent);
                    if (parent != null)
                        lockNoSiblings(parent, LockMode.X);
                    lockNoSiblings(child, LockMode.X);
                    c = (RNode<R, ?>) getStore().get(child, txn);
                    if (c == null || c.isDeleted()) {
                        if (parent != null)
                            unlockNoSiblings(getStore(), parent, LockMode.X);
                        unlockNoSiblings(getStore(), child, LockMode.X);
                        record(1, "ConcurrentScheduler", "propagate", "abandoning stale propagate %s -> ?. Child was deleted", child);
                        return null;
                    }

                    if (Objects.equal(getStore().getParent(child), parent)) {
                        if (parent != null) {
                            final RNode<R, ?> p = (RNode<R, ?>) getStore().get(parent, txn);
                            assert p != null && !p.isDeleted();
                            lockSiblings(getStore(), p, LockMode.X);
                            final int entry = p.findEntry(this, child);
                            assert entry >= 0;
                            final OpDescriptor<R> od = new OpDescriptor<R>(getJob(), null, parent, LockMode.X, false, (byte) 0);
                            setOd(od);
                        }
                        final boolean isChildData = false;
                        lockSiblings(getStore(), (RNode<R, ?>) c, LockMode.X);
                        super.propagate(child, parent);
                        unlock(child, LockMode.X, isChildData);
                        return parent;
                    }

                    if (parent != null)
                        unlockNoSiblings(getStore(), parent, LockMode.X);
                    unlockNoSiblings(getStore(), child, LockMode.X);
                    record(1, "ConcurrentScheduler", "propagate", "retrying propagate %s -> %s. child was not found in parent, or parent deleted.", child, parent);
                }
            } catch (IKnowWhatImDoing e) {
                throw new AssertionError();
            }
        }

        @Override
        public <T> boolean demote(RNode<R, T> node, int demotedIndex, R dataRef, AABB aabb, int intoChild, boolean onlyIfScheduled) {
            // Moves dataRef into child slot intoChild of the current X node. With onlyIfScheduled
            // it returns false unless that child is already scheduled X. A scheduled slot for the
            // data item itself is unlocked and unscheduled first. If intoChild already has an op,
            // a Demote is queued to run before it; otherwise the base demote applies at once.
            assert node == taskData.getObj() : "demoting from " + node.getRef() + " but task's object is " + (taskData.getObj() != null ? taskData.getObj().getRef() : null);
            assert taskData.currentLockMode == LockMode.X;
            record(1, "ConcurrentScheduler", "demote", "demoting %s into %s", dataRef, intoChild);
            if (onlyIfScheduled && (taskData.locks.length <= intoChild || taskData.locks[intoChild] == 0 || taskData.getLock(intoChild) != LockMode.X)) {
                record(1, "ConcurrentScheduler", "demote", "onlyIfScheduled and child is not lockedX so returning false");
                return false;
            }

            taskData.ensureSufficientSize();
            if (demotedIndex >= 0 && taskData.locks[demotedIndex] != 0) {
                assert taskData.getRef(demotedIndex).equals(dataRef);
                assert taskData.ops[demotedIndex] != null;
                final LockMode lm = taskData.getLocked(demotedIndex);
                if (lm != null)
                    unlock(taskData.store, dataRef, lm, true);
                taskData.numScheduledChildren--;
                taskData.clear(demotedIndex);
            }

            if (taskData.ops[intoChild] != null) {
                taskData.addDemote(intoChild, dataRef, aabb);
                return true;
            }

            final boolean res = super.demote(node, demotedIndex, dataRef, aabb, intoChild, onlyIfScheduled);
            assert res;
            return true;
        }

        /**
         * The propagate job for this node takes its level from the descriptor.
         */
        private <T> PropagateJob<R, Txn> createPropagateJob(TaskData<R> td) {
            final OpDescriptor<R> od = td.getOd();
            return new PropagateJob<R, Txn>(getScheduler(), td.getRef(), od.level);
        }

        /**
         * In a plain task every TaskData belongs to this task; JoinTask maps the second tree's
         * data to its own helper task.
         */
        protected <Ref> Task<Ref> getMyTask(TaskData<Ref> td) {
            return (Task<Ref>) this;
        }

        @Override
        public int isDataAabbEqual(R dataRef, AABB aabb) {
            return getStore().isDataAabbEqual(dataRef, aabb, txn);
        }

        /**
         * Invariants are checked only with assertions on, before execution point 100, and only for
         * this task's own data held in S or P.
         */
        protected <Ref> void prefetchAndVerifyInvariants(TaskData<Ref> td) {
            if (td.getObj() instanceof RNode) {
                final RNode node = (RNode) td.getObj();
                node.prefetch(-1, true, true);
                if (Debug.isAssertionsEnabled() && getExecutionPoint() <= 100) {
                    if (td.currentLockMode != LockMode.X && td.currentLockMode != LockMode.O && td == taskData)
                        verifyNodeInvariants(node, td.od.parentRef, td.od.boundsInParent, false);
                }
            }
        }

        /**
         * Scheduling state for the node a task is on. Slots are indexed by child number across the
         * node and its siblings: ops holds each child's op (an Operation, a List of them or a
         * Demote), and locks holds its requested mode in the low bits plus 0x80 once actually
         * locked. With propagate-during-descend, child refs, data bits and, with assertions,
         * bounds are copied at scheduling time, since postLockChild can change the node before the
         * descriptors are built.
         */
        protected class TaskData<R> {
            final ConcurrentStore<R, Txn> store;
            private OpDescriptor<R> od;
            private R ref;
            private int level;
            private int version;
            private AABoundedRO<R> obj;
            LockMode currentLockMode;
            /**
             * Store-made counter shared by this node's children; created lazily by
             * makeOrGetLockCounter and passed to each child descriptor.
             */
            private Object lockCounter;
            private RNode.Iterator<R, ?> nodeIterator;
            private boolean requestBifurcate;
            private boolean bifurcated;
            byte[] locks;
            Object[] ops;
            Object rescheduleOp;
            private BitSet dataBits;
            private R[] refs;
            boolean propagate;
            private int numScheduledChildren;
            /**
             * The single scheduled slot, or -1 when there are none or more than one.
             */
            private short scheduledChild = -1;
            private AABB[] childrenBounds;
            private boolean inLockCouplePostLockChild;

            public TaskData(ConcurrentStore<R, Txn> store, int arraySize) {
                this.store = store;
                this.locks = new byte[arraySize];
                this.ops = new Object[arraySize];
                if (PROPAGATE_DURING_DESCEND()) {
                    this.refs = (R[]) new Object[arraySize];
                    this.dataBits = new BitSet(arraySize);
                    if (Debug.isAssertionsEnabled())
                        this.childrenBounds = new AABB[arraySize];
                }
            }

            public OpDescriptor<R> getOd() {
                return od;
            }

            public int size() {
                return ops.length;
            }

            /**
             * Changing the node clears all scheduling state through cleanHelper and sets level to
             * the node's level, or -1 for a data item or null.
             */
            public void setRef(R ref) {
                this.ref = ref;
                this.obj = fetchObject();

                if (ref != null) {
                    this.obj = store.get(ref, txn);
                    if (obj instanceof RNode)
                        this.level = ((RNode<R, ?>) obj).getLevel();
                    else
                        this.level = -1;
                } else {
                    this.obj = null;
                    this.level = -1;
                }

                cleanHelper();
            }

            private AABoundedRO<R> fetchObject() {
                if (ref == null)
                    return null;
                final AABoundedRO<R> _obj = store.get(ref, txn);
                if (_obj instanceof RNode)
                    ((RNode<R, ?>) _obj).prefetch(-1, true, true);
                return _obj;
            }

            public R getRef() {
                return ref;
            }

            /**
             * The descriptor's lock mode becomes the current mode; a null descriptor clears the
             * node as well.
             */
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
             * Clears per-node state. If the new node has more children than there are slots, fresh
             * empty arrays are made and the clearing below is skipped.
             */
            protected void cleanHelper() {
                this.propagate = false;
                this.lockCounter = null;
                this.requestBifurcate = false;
                this.bifurcated = false;

                this.numScheduledChildren = 0;
                this.scheduledChild = -1;

                if (obj != null && !od.isData()) {
                    final int num = ((RNode<R, ?>) obj).getNumChildren(getMyTask(this));
                    if (num > this.size()) {
                        locks = new byte[num];
                        ops = new Object[num];
                        if (PROPAGATE_DURING_DESCEND()) {
                            this.refs = (R[]) new Object[num];
                            // Setting then clearing the last bit makes the BitSet reserve room for
                            // num bits.
                            this.dataBits.set(num - 1);
                            this.dataBits.clear(num - 1);
                            if (Debug.isAssertionsEnabled())
                                this.childrenBounds = new AABB[num];
                        }
                        return;
                    }
                }

                this.rescheduleOp = null;
                Arrays.fill(ops, null);
                Arrays.fill(locks, (byte) 0);
                if (PROPAGATE_DURING_DESCEND()) {
                    Arrays.fill(refs, null);
                    dataBits.clear();
                }
                if (childrenBounds != null)
                    Arrays.fill(childrenBounds, null);
            }

            /**
             * Reloads the same node, which clears everything scheduled on it.
             */
            public void reset() {
                setRef(ref);
            }

            public void clear() {
                cleanHelper();
                setOd(null);
            }

            /**
             * Used after a propagate-during-descend change: each slot keeps only its demotes.
             * Slots with demotes are scheduled again as X, the assignment dropping the locked
             * mark, and counted again; all other slots are emptied.
             */
            public void resetAllButDemotes() {
                this.propagate = false;
                this.lockCounter = null;
                this.requestBifurcate = false;
                this.bifurcated = false;

                this.numScheduledChildren = 0;
                this.scheduledChild = -1;
                this.rescheduleOp = null;

                for (int i = 0; i < ops.length; i++) {
                    final Object op = ops[i];
                    if (op != null) {
                        boolean hasDemotes = false;
                        if (op instanceof Demote)
                            hasDemotes = true;
                        else if (op instanceof List) {
                            assert !((List) op).isEmpty();
                            for (Iterator<Operation> it = ((List<Operation>) op).iterator(); it.hasNext();) {
                                if (it.next() instanceof Demote)
                                    hasDemotes = true;
                                else
                                    it.remove();
                            }
                            assert hasDemotes ^ ((List) op).isEmpty();
                        }

                        if (hasDemotes) {
                            assert getLock(i) == LockMode.X;
                            locks[i] = lockToByte(LockMode.X);
                            this.numScheduledChildren++;
                            this.scheduledChild = this.numScheduledChildren == 1 ? (short) i : -1;

                            if (childrenBounds != null) {
                                final RNode<R, ?> node = (RNode<R, ?>) obj;
                                final R _ref = node.getChild(getMyTask(this), i);
                                assert _ref == null || _ref.equals(refs[i]);
                                final AABB aabb = ((RNode<R, ?>) obj).getChildBounds(getMyTask(this), i);
                                childrenBounds[i] = aabb;
                            }
                        } else {
                            ops[i] = null;
                            locks[i] = 0;
                            if (refs != null) {
                                refs[i] = null;
                                if (childrenBounds != null)
                                    childrenBounds[i] = null;
                            }
                        }

                        assert !(ops[i] instanceof List) || !((List) ops[i]).isEmpty();
                    }
                }

                if (obj != null && !od.isData())
                    ensureSufficientSize();
            }

            /**
             * Slots needed are M times the node's sibling count; M = 8 with 3 siblings needs 24.
             * Arrays only grow, copying existing entries.
             */
            void ensureSufficientSize() {
                final RNode<R, ?> node = (RNode<R, ?>) obj;
                final int newSize = node.M() * node.getNumSiblings(getMyTask(this));
                final int oldSize = size();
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

                        if (childrenBounds != null) {
                            AABB[] newChildrenBounds = new AABB[newSize];
                            System.arraycopy(childrenBounds, 0, newChildrenBounds, 0, oldSize);
                            childrenBounds = newChildrenBounds;
                        }
                    }
                }
            }

            /**
             * With propagate-during-descend the bits and refs copied at scheduling time are used,
             * since the node may have changed; otherwise the live node is read.
             */
            public boolean isData(int index) {
                return !PROPAGATE_DURING_DESCEND() ? ((RNode<R, ?>) obj).isData(getMyTask(this), index) : dataBits.get(index);
            }

            public R getRef(int index) {
                return !PROPAGATE_DURING_DESCEND() ? ((RNode<R, ?>) obj).getChild(getMyTask(this), index) : refs[index];
            }

            public AABB getChildBounds(int index) {
                return !PROPAGATE_DURING_DESCEND() ? ((RNode<R, ?>) obj).getChildBounds(getMyTask(this), index) : childrenBounds[index];
            }

            public int getNumScheduledChildren() {
                return numScheduledChildren;
            }

            public int getScheduledChild() {
                return scheduledChild;
            }

            /**
             * Lock codes: 1 S, 2 P, 3 X, 4 O; 0 means unscheduled and makes byteToLock throw.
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

            /**
             * The 0x80 locked mark is masked out, so 0x83 reads as X.
             */
            public LockMode getLock(int index) {
                byte lock = locks[index];
                lock &= 0x7f;
                return byteToLock(lock);
            }

            /**
             * A slot's mode only rises in code order S < P < X < O, except that a second S request
             * turns S into P (1 to 2), and for data children of an X node P is set as given and an
             * existing P is kept. S then S gives P, and S then X gives X. Setting O over X is
             * forbidden.
             */
            public void putLock(int index, LockMode lockMode) {
                assert !(lockMode == LockMode.O && byteToLock(locks[index]) == LockMode.X);
                assert !inLockCouplePostLockChild;
                byte lock = lockToByte(lockMode);
                
                // data children of an X-locked node: a provisional lock is set as is, and an existing provisional lock is kept
                if(isData(index) & currentLockMode == LockMode.X) {
                    if(lockMode == LockMode.P) {
                        locks[index] = lock; 
                        return;
                    }
                    if(locks[index] == 2)
                        return;
                }

                if (locks[index] < lock)
                    locks[index] = lock;
                else if (locks[index] == 1) {
                    assert lock == 1;
                    locks[index] = 2;
                }
            }

            /**
             * Marks the slot as actually locked by setting 0x80, so X (3) becomes 0x83.
             */
            public void markLocked(int index) {
                locks[index] |= 0x80;
            }

            public boolean isMarkLocked(int index) {
                return (locks[index] & 0x80) != 0;
            }

            /**
             * Null unless the slot is marked; XOR removes the mark before decoding.
             */
            public LockMode getLocked(int index) {
                byte lock = locks[index];
                if ((lock & 0x80) == 0)
                    return null;
                lock ^= 0x80;
                return byteToLock(lock);
            }

            /**
             * Only exactly 2 counts, so a marked provisional slot (0x82) is not provisional here.
             */
            public boolean isProvisionalLock(int index) {
                return locks[index] == 2;
            }

            private void copyNodeData(int index) {
                final RNode<R, ?> node = (RNode<R, ?>) obj;
                dataBits.set(index, node.isData(getMyTask(this), index));
                R _ref = node.getChild(getMyTask(this), index);
                assert refs[index] == null || refs[index].equals(_ref) : "refs[" + index + "]: " + refs[index] + " _ref: " + _ref;
                refs[index] = _ref;
                if (childrenBounds != null) {
                    final AABB aabb = node.getChildBounds(getMyTask(this), index);
                    childrenBounds[index] = aabb;
                }
            }

            private void clearNodeData(int index) {
                refs[index] = null;
                if (childrenBounds != null) {
                    childrenBounds[index] = null;
                }
            }

            /**
             * A new slot adds to numScheduledChildren; a second op on the same slot is combined
             * into a list, and putLock merges the modes.
             */
            public void add(int index, Operation op, LockMode lockMode) {
                if (index >= size())
                    ensureSufficientSize();

                final Object curOp = ops[index];
                assert !(ops[index] instanceof List) || !((List) ops[index]).isEmpty();
                if (curOp == null) {
                    this.numScheduledChildren++;
                    this.scheduledChild = this.numScheduledChildren == 1 ? (short) index : -1;
                }

                putLock(index, lockMode);
                ops[index] = curOp == null ? op : combineOps(curOp, op);
                if (PROPAGATE_DURING_DESCEND())
                    copyNodeData(index);
            }

            public void addReschedule(Operation op) {
                rescheduleOp = rescheduleOp == null ? op : combineOps(rescheduleOp, op);
            }

            /**
             * The demote is scheduled as an X op on the child, whose slot must not be locked yet.
             */
            public void addDemote(int index, R dataRef, AABB aabb) {
                assert !isMarkLocked(index);
                add(index, new Demote<>(ref, dataRef, aabb), LockMode.X);
            }

            /**
             * The scheduled-child counters are left alone; callers adjust them.
             */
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
             * A list is extended in place; two single ops become a new list.
             */
            private Object combineOps(Object op1, Object op2) {
                assert op2 != null;
                if (op1 == null)
                    return op2;
                if (op1 instanceof List) {
                    ((List) op1).add(op2);
                    return op1;
                }
                List<Operation> _ops = new ArrayList<Operation>();
                _ops.add((Operation) op1);
                _ops.add((Operation) op2);
                return _ops;
            }

            /**
             * Pulls every Demote out of a slot's op, removing them from a list in place, and
             * returns the one demote, a combined Demote, or null.
             */
            private Demote<R, ?> extractDemotes(Object op1) {
                assert op1 != null;
                if (op1 instanceof Demote)
                    return (Demote) op1;
                if (op1 instanceof Operation)
                    return null;
                assert op1 instanceof List;

                final List<Operation> _ops = (List<Operation>) op1;
                Demote<R, ?> demote = null;
                List<Demote<R, ?>> demotes = null;
                for (Iterator<Operation> it = _ops.iterator(); it.hasNext();) {
                    final Operation op = it.next();
                    if (op instanceof Demote) {
                        if (demotes == null) {
                            if (demote == null)
                                demote = (Demote) op;
                            else {
                                demotes = new ArrayList<Demote<R, ?>>();
                                demotes.add(demote);
                                demote = null;
                                demotes.add((Demote) op);
                            }
                        } else
                            demotes.add((Demote) op);
                        it.remove();
                    }
                }
                if (demote != null) {
                    assert demotes == null;
                    return demote;
                }
                if (demotes == null)
                    return null;
                else
                    return new Demote<>(demotes);
            }

            /**
             * A list of ops becomes a Composite op.
             */
            private Operation createOp(Object op1) {
                if (op1 == null)
                    return null;
                assert !(op1 instanceof Demote);
                if (op1 instanceof Operation)
                    return (Operation) op1;
                assert op1 instanceof List;
                return new Composite((List<Operation>) op1);
            }

            public void setBifurated() {
                this.bifurcated = true;
            }

            /**
             * Created lazily, in the node's current lock mode.
             */
            public Object makeOrGetLockCounter() {
                if (lockCounter == null)
                    this.lockCounter = store.makeLockCounter(ref, currentLockMode, txn);
                return lockCounter;
            }

            protected int countTasks() {
                int count = 0;
                for (int i = 0; i < size(); i++) {
                    if (ops[i] != null)
                        count++;
                }
                return count;
            }

            public AABoundedRO<R> getObj() {
                return obj;
            }

            /**
             * One iterator per TaskData is reused by resetting it.
             */
            private RNode.Iterator<R, ?> getNodeIterator(int startIndex) {
                if (nodeIterator != null)
                    nodeIterator.reset((RNode<R, ?>) obj, startIndex);
                else
                    nodeIterator = new RNode.Iterator<>(getMyTask(this), (RNode) obj, startIndex);
                return nodeIterator;
            }

            /**
             * Builds a child's descriptor from its slot: this node's ref, mode, counter and
             * version become the parent data, the level is one lower, and the retry count carries
             * over. Demotes are split off into the descriptor's demote field.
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

                Object op1 = ops[index];
                Demote demote = extractDemotes(op1);
                if (op1 == demote)
                    op1 = null;
                final Operation op = createOp(op1);
                final R _ref = getRef(index);
                assert _ref != null;
                LockMode lockMode = getLock(index);
                boolean isData = isData(index);
                // The | binds tighter than &&, giving parent != null && (parent.isBifurcated() |
                // bifurcated), so a parentless descriptor is never bifurcated.
                boolean isBifurcated = parent != null && parent.isBifurcated() | this.bifurcated;
                final AABB boundsInParent;
                if (Debug.isAssertionsEnabled())
                    boundsInParent = getChildBounds(index);
                else
                    boundsInParent = null;
                return createOpDescriptor(parentRef, parentLockMode, parentLockCounter, parentVersion, op, _ref, lockMode, isBifurcated, isData, _level, demote, parent != null ? parent.retries : 0, boundsInParent);
            }

            /**
             * Descriptor for a reschedule: the node is both ref and parentRef and it is not data,
             * so isRescheduled holds and the new task reuses this node's lock counter.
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

                Object op1 = rescheduleOp;
                Demote demote = extractDemotes(op1);
                if (op1 == demote)
                    op1 = null;
                final Operation op = createOp(op1);
                final R _ref = ref;
                assert _ref != null;
                LockMode lockMode = currentLockMode;
                boolean isData = false;
                boolean isBifurcated = parent != null && parent.isBifurcated() | this.bifurcated;
                final AABB boundsInParent = null;
                return createOpDescriptor(parentRef, parentLockMode, parentLockCounter, parentVersion, op, _ref, lockMode, isBifurcated, isData, _level, demote, parent != null ? parent.retries : 0, boundsInParent);
            }

            OpDescriptor<R> createOpDescriptor(R parentRef, LockMode parentLockMode, Object parentLockCounter, int parentVersion, Operation op, R ref, LockMode lockMode, boolean isBifurcated, boolean isData, int level, Demote demote, byte retries, AABB boundsInParent) {
                return new OpDescriptor<R>(getJob(), parentRef, parentLockMode, parentLockCounter, parentVersion, op, ref, lockMode, isBifurcated, isData, level, false, demote, retries, boundsInParent);
            }

            /**
             * A live view rather than a copy: size and iterator read the slot arrays when used,
             * yielding one descriptor per scheduled slot in index order and the reschedule last.
             */
            public Collection<? extends OpDescriptor<R>> getOds() {
                return new AbstractCollection<OpDescriptor<R>>() {
                    @Override
                    public int size() {
                        return TaskData.this.numScheduledChildren + (TaskData.this.rescheduleOp != null ? 1 : 0);
                    }

                    @Override
                    public Iterator<OpDescriptor<R>> iterator() {
                        return new Iterator<OpDescriptor<R>>() {
                            int curIndex = getNext(0);
                            boolean reschedule = TaskData.this.rescheduleOp != null;

                            @Override
                            public boolean hasNext() {
                                return curIndex < TaskData.this.ops.length | reschedule;
                            }

                            @Override
                            public OpDescriptor<R> next() {
                                if (!hasNext())
                                    throw new NoSuchElementException();
                                if (curIndex < TaskData.this.ops.length) {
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
                                while(i < TaskData.this.ops.length && TaskData.this.ops[i] == null)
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
     * Task for a JoinJob walking two trees together. taskData is a JoinTaskData whose scheduled
     * work is a list of paired descriptors, taskData2 tracks the current node in the second tree,
     * and task2 serves reads on the second store.
     */
    static class JoinTask<R, R2, Txn> extends ConcurrentSchedulerTask<R, Txn> {
        private final TaskData<R2> taskData2;
        private final Scheduler.Task<R2> task2;
        private final boolean sameTree;

        public <T, T2> JoinTask(JoinJob<R, R2, Txn> job, TaskExecutor<R, Txn> executor) {
            super(job, executor);

            taskData2 = new TaskData<R2>(job.otherStore, ((Integer) job.otherStore.getParams().get(TreeParams.M)) * 2);
            task2 = makeOtherTask(job.otherStore, txn);
            // Comparing the stores by reference tells the op whether both sides are the same tree.
            sameTree = job.store == job.otherStore;

            assert getMyTask(taskData) == this && getMyTask(taskData2) == task2;
        }

        protected JoinTask(JoinTask<R, R2, Txn> task, TaskExecutor<R, Txn> executor) {
            super(task, executor);

            taskData2 = new TaskData<>(task.taskData2.store, task.taskData2.size());
            task2 = makeOtherTask(getJob().otherStore, txn);
            sameTree = task.sameTree;

            assert getMyTask(taskData) == this && getMyTask(taskData2) == task2;
        }

        @Override
        final JoinJob<R, R2, Txn> getJob() {
            return (JoinJob<R, R2, Txn>) super.getJob();
        }

        @Override
        TaskData<R> createTaskData(ConcurrentStore<R, Txn> store, int arraySize) {
            return new JoinTaskData<R, R2>(store);
        }

        @Override
        protected final <Ref> Task<Ref> getMyTask(TaskData<Ref> td) {
            return td == taskData ? (Task<Ref>) this : (Task<Ref>) task2;
        }
        
        /**
         * Returns the current join descriptor for a later unlockData; both sides must be data
         * items.
         */
        @Override
        public Object dontUnlockData() {
            assert taskData.getObj() instanceof Data;
            assert taskData2.getObj() instanceof Data;
            unlockData = false;

            return (JoinOpDescriptor) taskData.od;
        }

        public <T, T2> Pair<Data<R, T>, Data<R2, T2>> getPairFromDescriptor(final Object descriptor) {
            final JoinOpDescriptor<R, R2> jod = (JoinOpDescriptor<R, R2>) descriptor;
            Data<R, T> data1 = (Data<R, T>) getJob().store.get(jod.ref, txn);
            Data<R2, T2> data2 = (Data<R2, T2>) getJob().otherStore.get(jod.other.ref, txn);
            return new Pair<Data<R, T>, Data<R2, T2>>(data1, data2);
        }

        @Override
        public void unlockData(Object descriptor) {
            // Both data items must be held in S, and each is released in its own store.
            final JoinOpDescriptor<R, R2> jod = (JoinOpDescriptor<R, R2>) descriptor;
            assert jod.lockMode == LockMode.S & jod.other.lockMode == LockMode.S;

            Data<R, ?> data1 = (Data<R, ?>) getJob().store.get(jod.ref, txn); // these calls are for debugging only
            Data<R2, ?> data2 = (Data<R2, ?>) getJob().otherStore.get(jod.other.ref, txn);
            unlock(getJob().store, jod.ref, jod.lockMode, true);
            unlock(getJob().otherStore, jod.other.ref, jod.other.lockMode, true);
        }

        @Override
        public <R2, T2> RNode.Iterator<R2, T2> joinNodeIterator(int startIndex) {
            return taskData2.getNodeIterator(startIndex);
        }

        @Override
        public <T> void schedule(RNode<R, T> node, int index, LockMode lockMode, Operation<R, T> op) {
            throw new UnsupportedOperationException("This join-task cannot schedule a non-join op");
        }

        @Override
        public <T, _R2, T2> void scheduleJoin(final AABoundedRO<R> obj1, int index1, LockMode lockMode1, final AABoundedRO<_R2> obj2, int index2, LockMode lockMode2, final Scheduler.JoinOperation<R, T, _R2, T2> op) {
            // Pairs a child of obj1 with a child of obj2, or a data object itself, which is then
            // already locked, into one join descriptor; only S is supported. Under deferred
            // locking the pair shares a lock counter on the first tree's node.
            assert !isBanSchedule();
            assert taskData.getOd() == null || (obj1 == taskData.getObj() && obj2 == taskData2.getObj());
            assert obj1 instanceof RNode || index1 == 0;
            assert obj2 instanceof RNode || index2 == 0;

            record(1, "ConcurrentScheduler.JoinTask", "scheduleJoin", "scheduling index1: %s, lockMode1: %s, index2: %s, lockMode2: %s op: %s", index1, lockMode1, index2, lockMode2, op);

            final R ref1;
            final R parentRef1;
            final int parentVersion1;
            final boolean isData1;
            final boolean isLocked1;
            if (obj1 instanceof RNode) {
                ref1 = ((RNode<R, ?>) obj1).getChild(this, index1);
                parentRef1 = taskData.ref;
                parentVersion1 = taskData.getVersion();
                isData1 = ((RNode<R, ?>) obj1).isData(this, index1);
                isLocked1 = false;
            } else {
                ref1 = obj1.getRef();
                parentRef1 = taskData.ref;
                parentVersion1 = taskData.getVersion();
                isData1 = true;
                isLocked1 = true;
            }

            final R2 ref2;
            final R2 parentRef2;
            final LockMode parentLockMode2;
            final int parentVersion2;
            final boolean isData2;
            final boolean isLocked2;
            if (obj2 instanceof RNode) {
                ref2 = (R2) ((RNode) obj2).getChild(task2, index2);
                parentRef2 = taskData2.ref;
                parentLockMode2 = taskData2.currentLockMode;
                parentVersion2 = taskData2.getVersion();
                isData2 = ((RNode) obj2).isData(task2, index2);
                isLocked2 = false;
            } else {
                ref2 = (R2) obj2.getRef();
                parentRef2 = taskData2.ref;
                parentLockMode2 = taskData2.currentLockMode;
                parentVersion2 = taskData2.getVersion();
                isData2 = true;
                isLocked2 = true;
            }

            assert lockMode1 == LockMode.S : "Only S supported at this time";
            assert lockMode2 == LockMode.S : "Only S supported at this time";

            boolean isBifurcated1 = false;
            boolean isBifurcated2 = false;

            int level1 = !isData1 ? ((RNode) obj1).getLevel() : taskData.level - 1;
            int level2 = !isData2 ? ((RNode) obj2).getLevel() : taskData2.level - 1;
            final OpDescriptor<R2> od2 = new OpDescriptor<R2>(null, parentRef2, parentLockMode2, null, parentVersion2, op, ref2, LockMode.S, false, isData2, level2, isLocked2, null, (byte) 0, null);
            final JoinOpDescriptor<R, R2> od = new JoinOpDescriptor<R, R2>(getJob(), parentRef1, LockMode.S, DEFERRED_LOCKING() ? taskData.makeOrGetLockCounter() : null, parentVersion1, op, ref1, lockMode1, false, isData1, level1, isLocked1, null, od2);
            ((JoinTask<R, R2, Txn>.JoinTaskData<R, R2>) taskData).addOd(od);
        }

        /**
         * Under deferred locking, before label 2 or at 100, locks the pair's first item and then
         * the second; if the second parks, the first is released before the Park goes on. The pair
         * that brings the counter to zero releases both parents.
         */
        @Override
        protected void prepareCont(OpDescriptor<R> od1) {
            unlockData = true;
            final JoinOpDescriptor<R, R2> jod = (JoinOpDescriptor<R, R2>) od1;
            final OpDescriptor<R2> od2 = jod.other;

            if (!od1.isRoot()) {
                final int executionPoint = getExecutionPoint();
                if (Debug.isDebug())
                    record(1, "ConcurrentSchedulerJoinTask", "prepareCont", "executionPoint: %d", executionPoint);

                if (DEFERRED_LOCKING() & (executionPoint < 2 | executionPoint == 100)) {
                    record(1, "ConcurrentSchedulerJoinTask", "prepareCont", "locking %s %s", od1.lockMode, od1.ref);
                    lockNoSiblings(taskData.store, od1.ref, od1.lockMode);

                    reachedExecutionPoint(1);
                    try {
                        lockNoSiblings(taskData2.store, od2.ref, od2.lockMode);
                    } catch (ForkJoinLockSupport.Park p) {
                        unlockNoSiblings(taskData.store, od1.ref, od1.lockMode);
                        throw p;
                    }

                    assert od1.parentLockMode != LockMode.P & od1.parentLockMode != LockMode.X;

                    record(1, "ConcurrentSchedulerJoinTask", "prepareCont", "decrementing parentLock. parent: %s", od1.parentRef);
                    int c;
                    if ((c = getStore().decLockCounter(od1.parentLockCounter, od1.parentRef, od1.parentLockMode, txn)) == 0) {
                        unlock(taskData.store, od1.parentRef, od1.parentLockMode, od1.isLocked());
                        unlock(taskData2.store, od2.parentRef, od2.parentLockMode, od2.isLocked());
                    }
                    assert c >= 0;
                }

                reachedExecutionPoint(2);
                if (!od1.isData()) {
                    assert !od1.isLocked();
                    lockSiblings(taskData.store, (RNode<R, ?>) taskData.store.get(od1.ref, txn), od1.lockMode == LockMode.X ? LockMode.X : LockMode.S);
                }
                if (!od2.isData()) {
                    assert !od2.isLocked();
                    lockSiblings(taskData2.store, (RNode<R2, ?>) taskData2.store.get(od2.ref, txn), od2.lockMode == LockMode.X ? LockMode.X : LockMode.S);
                }
            }

            taskData.setOd(od1);
            prefetchAndVerifyInvariants(taskData);

            taskData2.setOd(od2);
            prefetchAndVerifyInvariants(taskData2);

            // In the same tree, one side may already be held X by this transaction, and the
            // current mode reflects that.
            if (od1.lockMode != LockMode.X && od1.ref != null && taskData.store.amHoldingX(od1.ref, txn))
                taskData.currentLockMode = LockMode.X;
            if (od2.lockMode != LockMode.X && od2.ref != null && taskData2.store.amHoldingX(od2.ref, txn))
                taskData2.currentLockMode = LockMode.X;

            // For the root pair both roots are locked; if the second parks, the first root is
            // released first.
            if (od1.isRoot()) {
                getRootAndLock(taskData, od1.lockMode);
                try {
                    getRootAndLock(taskData2, od2.lockMode);
                } catch (ForkJoinLockSupport.Park p) {
                    unlockNoSiblings(taskData.store, taskData.ref, od1.lockMode);
                    throw p;
                }
            }
        }

        @Override
        protected void cont1() {
            if (hasException()) {
                record(1, "ConcurrentScheduler.JoinTask", "cont1", "has exception %s. Aborting ", getJob().getException());
                return;
            }

            JoinOpDescriptor<R, R2> od = (JoinOpDescriptor<R, R2>) taskData.getOd();
            Scheduler.JoinOperation<R, ?, R2, ?> op = (Scheduler.JoinOperation<R, ?, R2, ?>) od.op;

            if (Debug.isAssertionsEnabled() && taskData.ref.equals(getJob().startingRef)) {
                AABB opAABB = od.getOp().getAABB();
                if (opAABB != null) {
                    assert opAABB.isValid();
                    assert taskData.getObj().getAABB().contains(opAABB);
                }
            }

            final R ref1 = taskData.getRef();
            final R2 ref2 = taskData2.getRef();
            AABoundedRO<R> obj1 = taskData.store.get(ref1, txn);
            AABoundedRO<R2> obj2 = taskData2.store.get(ref2, txn);

            record(1, "ConcurrentScheduler.JoinTask", "cont1", "running op %s on %s, %s", op, ref1, ref2);
            // Two data items go to the data form of the op; anything else goes to the general form
            // with the sameTree flag.
            if ((obj1 instanceof Data) && (obj2 instanceof Data))
                op.run(this, (Data) obj1, (Data) obj2);
            else
                op.run(this, obj1, obj2, sameTree);
        }

        @Override
        public void handleTasks() {
            super.handleTasks();
            // Also clears the second tree's descriptor.
            taskData2.setOd(null);
        }

        @Override
        void handleLocks() {
            // With no pairs scheduled, both nodes are released. Without deferral each pair is
            // locked S before both current nodes are released; with deferral only the first node's
            // counter grows by the number of pairs.
            JoinTaskData<R, R2> td = (JoinTaskData<R, R2>) taskData;

            final int childTasks = td.getNumScheduledChildren();
            if (childTasks == 0) {
                unlock(td.store, taskData.getRef(), td.currentLockMode, td.getOd().isData());
                unlock(taskData2.store, taskData2.getRef(), LockMode.S, taskData2.getOd().isData());
            } else {
                if (!DEFERRED_LOCKING()) {
                    for (JoinOpDescriptor<R, R2> od : td.ods) {
                        taskData.store.lock(od.ref, LockMode.S, txn);
                        taskData2.store.lock(od.other.ref, LockMode.S, txn);
                    }
                    unlock(taskData);
                    unlock(taskData2);
                } else {
                    taskData.store.addLockCounter(taskData.makeOrGetLockCounter(), taskData.getRef(), LockMode.S, txn, childTasks);
                }
            }
        }
        
        @Override
        void reset() {
            super.reset();
            taskData2.reset();
        }

        /**
         * Its slot arrays have size 0; scheduled work is the ods list instead.
         */
        @SuppressWarnings("ProtectedInnerClass")
        protected class JoinTaskData<R, R2> extends TaskData<R> {
            final List<JoinOpDescriptor> ods = new ArrayList<JoinOpDescriptor>();

            public JoinTaskData(ConcurrentStore<R, Txn> store) {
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
                return (Collection<OpDescriptor<R>>) (Collection) ods;
            }

            @Override
            protected void cleanHelper() {
                super.cleanHelper();
                ods.clear();
            }
        }

        /**
         * A minimal Task over the second store: only get works, reading in this transaction, and
         * every other call throws.
         */
        private Scheduler.Task<R2> makeOtherTask(final ConcurrentStore<R2, Txn> store, final Txn txn) {
            return new Scheduler.Task<R2>(null) {
                @Override
                public AABoundedRO<R2> get(R2 reference) {
                    return store.get(reference, txn);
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
                public <T> void schedulePropagate(RNode<R2, T> node) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <T> void schedule(RNode<R2, T> node, int index, LockMode lockMode, Operation<R2, T> op) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <T> void reschedule(Operation<R2, T> op) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <T, _R2, T2> void scheduleJoin(AABoundedRO<R2> obj1, int index1, LockMode lockMode1, AABoundedRO<_R2> obj2, int index2, LockMode lockMode2, JoinOperation<R2, T, _R2, T2> op) {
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
                public <T> Data<R2, T> getDataFromDescriptor(final Object descriptor) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public R2 getParentFromDescriptor(final Object descriptor) {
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
                public int isDataAabbEqual(R2 dataRef, AABB aabb) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <T> RNode.Iterator<R2, T> nodeIterator(int startIndex) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <R2, T2> RNode.Iterator<R2, T2> joinNodeIterator(int startIndex) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            };
        }
    }

    /**
     * One unit of scheduled work: the target ref and lock mode, the op and any demote to run
     * first, and the parent's ref, mode, lock counter and version, used later to release or check
     * the parent. Data, root, bifurcated and locked are packed into bits 7, 6, 5 and 4 of one
     * flags byte.
     */
    protected static class OpDescriptor<R> implements Serializable {
        private final static int FLAG_DATA = 7;
        private final static int FLAG_ROOT = 6;
        private final static int FLAG_BIFURCATED = 5;
        private final static int FLAG_LOCKED = 4;

        final Job<R, ?> job;
        final R ref;
        final byte flags;
        final byte level;
        final byte retries;
        final LockMode lockMode;
        final Operation op;
        final Demote demote;
        final R parentRef;
        final int parentVersion;
        final LockMode parentLockMode;
        final Object parentLockCounter;
        private Object scratch; // marks whether the data of this descriptor has been unlocked (see dontUnlockData and unlockData)
        final AABB boundsInParent;

        /**
         * A null ref marks a root descriptor.
         */
        OpDescriptor(Job<R, ?> job, Operation op, R ref, LockMode lockMode, boolean isLocked, byte retries) {
            this(job, /*parentRef*/ null, /*parentLockMode*/ null, null, /*parentVersion*/ -1, op, ref, lockMode, false, false, -1, ref == null, isLocked, /*demote*/ null, retries, null);
        }

        OpDescriptor(Job<R, ?> job, Operation op, RNode<R, ?> node, LockMode lockMode, boolean isLocked, byte retries) {
            this(job, /*parentRef*/ null, /*parentLockMode*/ null, null, /*parentVersion*/ -1, op, node.getRef(), lockMode, false, false, node.getLevel(), false, isLocked, /*demote*/ null, retries, null);
        }

        OpDescriptor(Job<R, ?> job, R parentRef, LockMode parentLockMode, Object parentLockCounter, int parentVersion, Operation op, R ref, LockMode lockMode, boolean isBifurcated, boolean isData, int level, boolean isLocked, Demote demote, byte retries, AABB boundsInParent) {
            this(job, parentRef, parentLockMode, parentLockCounter, parentVersion, op, ref, lockMode, isBifurcated, isData, level, false, isLocked, demote, retries, boundsInParent);
        }

        OpDescriptor(Job<R, ?> job, R parentRef, LockMode parentLockMode, Object parentLockCounter, int parentVersion, Operation op, R ref, LockMode lockMode, boolean isBifurcated, boolean isData, int level, boolean isRoot, boolean isLocked, Demote demote, byte retries, AABB boundsInParent) {
            // Only a root may have a null ref.
            assert isRoot || ref != null;
            this.job = job;
            this.ref = ref;
            this.flags = setFlags(isData, isRoot, isBifurcated, isLocked);
            this.retries = retries;
            this.lockMode = lockMode;
            this.op = op;
            this.level = (byte) level;
            this.demote = demote;
            this.parentRef = parentRef;
            this.parentLockMode = parentLockMode;
            this.parentLockCounter = parentLockCounter;
            this.parentVersion = parentVersion;
            this.boundsInParent = boundsInParent;
        }

        private static byte setFlags(boolean data, boolean root, boolean bifurcated, boolean locked) {
            byte flags = 0;
            flags = (byte) Bits.setBit(flags, FLAG_ROOT, root);
            flags = (byte) Bits.setBit(flags, FLAG_DATA, data);
            flags = (byte) Bits.setBit(flags, FLAG_BIFURCATED, bifurcated);
            flags = (byte) Bits.setBit(flags, FLAG_LOCKED, locked);
            return flags;
        }

        /**
         * Copies every field except ref; scratch starts null.
         */
        private OpDescriptor(OpDescriptor<R> od, R ref) {
            this.job = od.job;
            this.ref = ref;
            this.flags = od.flags;
            this.retries = od.retries;
            this.lockMode = od.lockMode;
            this.level = od.level;
            this.op = od.op;
            this.demote = od.demote;
            this.parentRef = od.parentRef;
            this.parentLockMode = od.parentLockMode;
            this.parentLockCounter = od.parentLockCounter;
            this.parentVersion = od.parentVersion;
            this.boundsInParent = od.boundsInParent;
        }

        private boolean isProvisionalLock() {
            return lockMode == LockMode.P;
        }

        public Operation getOp() {
            return op;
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
         * A reschedule names its own node as parent; data descriptors never count.
         */
        public boolean isRescheduled() {
            return ref != null & ref == parentRef & !isData();
        }

        @Override
        public String toString() {
            return "OD@" + Objects.systemObjectId(this) + '{'
                + "ref=" + ref
                + " lockMode=" + lockMode
                + " op=" + op
                + " (txn=" + job.txn
                + " parentRef=" + parentRef
                + " parentLockMode=" + parentLockMode + ")}";
        }
    }

    /**
     * Descriptor for a join pair: this side describes the first tree and other the paired item in
     * the second tree.
     */
    protected static class JoinOpDescriptor<R, R2> extends OpDescriptor<R> {
        private final OpDescriptor<R2> other;

        @SuppressWarnings("LocalVariableHidesMemberVariable")
        private JoinOpDescriptor(Job<R, ?> job, R parentRef, LockMode parentLockMode, Object parentLockCounter, int parentVersion, Operation op, R ref, LockMode lockMode, boolean isBifurcated, boolean isData, int level, boolean isLocked, AABB boundsInParent, OpDescriptor<R2> other) {
            super(job, parentRef, parentLockMode, parentLockCounter, parentVersion, op, ref, lockMode, isBifurcated, isData, level, isLocked, /*demote*/ null, (byte) 0, boundsInParent);
            this.other = other;
        }

        @SuppressWarnings("OverridableMethodCallInConstructor")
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
     * Thrown to unwind to the handler in cont and restart the op. Being an Error, it passes
     * through catch (Exception) blocks such as those in finalizeLock and turnOtoS, and one shared
     * instance is thrown every time.
     */
    private static class Retry extends Error {
        public final static Retry RETRY = new Retry();

        public static void retry() {
            throw RETRY;
        }
    }

    /**
     * Wraps an object so that set membership depends on the instance, not on equals.
     */
    private Object identity(Object obj) {
        return new Identity(obj);
    }

    /**
     * Equal only to another Identity that wraps the same instance; the hash is the identity hash.
     */
    private static class Identity {
        private final Object obj;

        public Identity(Object obj) {
            this.obj = obj;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(obj);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Identity))
                return false;
            return ((Identity) obj).obj == this.obj;
        }

        @Override
        public String toString() {
            return obj.toString();
        }
    }
}
