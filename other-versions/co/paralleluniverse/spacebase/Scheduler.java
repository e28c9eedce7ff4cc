/*
 * Defines the abstract scheduler that runs tree operations as jobs over a SpatialStore and an
 * RTree. Callers use descend, descendJoin or climb; each asks a subclass factory for a Job and
 * passes it to runOrAppenJob, which hands it to the subclass's execute. A Job is a sync that, once
 * done, either executes itself again or releases waiters and then executes its child jobs. A Task
 * is the per-job context: it holds the locking and scheduling hooks and the store helpers that
 * propagate changes up the tree. All record overloads write to a per-thread flight recorder, which
 * exists only in debug mode.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.spacebase.monitoring.FlightRecorder;
import co.paralleluniverse.spacebase.monitoring.FlightRecorderMessage;
import co.paralleluniverse.spacebase.util.Exceptions;
import co.paralleluniverse.spacebase.util.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the store, the tree it schedules over, the exception handler used for failed jobs, and an
 * optional flight recorder. Subclasses supply the execution strategy and the job factories.
 */
abstract class Scheduler<R> {
    private final SpatialStore<R> store;
    /**
     * Not final because it is attached after construction through setTree. getTree returns null
     * until then.
     */
    private RTree<?, R> tree;
    protected final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    /**
     * Null unless Debug.isDebug() was true at construction. Every record path and unregisterMBeans
     * check for null before using it.
     */
    final FlightRecorder flightRecorder;

    /**
     * In debug mode all schedulers share the global recorder if one is set; otherwise each gets
     * its own recorder, named after the store's SpaceBase name.
     */
    public Scheduler(SpatialStore<R> store, SpaceBaseBuilder builder) {
        this.store = store;
        if (Debug.isDebug())
            this.flightRecorder = Debug.getGlobalFlightRecorder() == null ? new FlightRecorder(store.getSpaceBaseName()) : Debug.getGlobalFlightRecorder();
        else
            this.flightRecorder = null;
        // Resolved once here, so a change to the builder's handler after construction has no
        // effect.
        this.uncaughtExceptionHandler = makeUncaughtExceptionHandler(builder.getUncaughtExceptionHandler());
    }

    /**
     * In debug mode the builder's handler is ignored and debugUncaughtException is used. Otherwise
     * the builder's handler is returned as is, or, when it is null, a default that prints the
     * stack trace and ends the VM.
     */
    private Thread.UncaughtExceptionHandler makeUncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        if (Debug.isDebug()) {
            return new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    debugUncaughtException(t, e);
                }
            };
        } else {
            if (uncaughtExceptionHandler == null) {
                uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        System.err.println("SpaceBase has encountered an internal error in thread " + t.getName() + ":");
                        e.printStackTrace(System.err);
                        // The default handler never returns, so the rethrow in runOrAppenJob is
                        // not reached when it is in use.
                        System.exit(1);
                    }
                };
            }
            return uncaughtExceptionHandler;
        }
    }

    <T> RTree<T, R> getTree() {
        // Unchecked cast: the caller picks T and nothing checks it against the tree's real type.
        return (RTree<T, R>) tree;
    }

    void setTree(RTree<?, R> tree) {
        // The tree can be attached only once; a second non-null set throws even if it is the same
        // tree. A null argument leaves the field unset, so a later call still succeeds.
        if (this.tree != null)
            throw new RuntimeException("Tree for this scheduler is already set");
        this.tree = tree;
    }

    protected SpatialStore<R> getStore() {
        return store;
    }

    void unregisterMBeans() {
        if (flightRecorder != null)
            flightRecorder.unregisterMBean();
    }

    abstract int getQueueLength();

    /**
     * Returns the same job it was given so the caller can join on it. UserException goes straight
     * back to the caller without the handler. Any other throwable is first reported to the
     * handler, then rethrown unchanged if the handler returns.
     */
    public Job<R> runOrAppenJob(Job<R> job) {
        try {
            execute(job);
            return job;
        } catch (UserException e) {
            throw e;
        } catch (Throwable t) {
            uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
            Exceptions.rethrow(t);
            // Reached only if Exceptions.rethrow returns normally. It also gives the catch block
            // the ending the language requires.
            throw new AssertionError("unreachable");
        }
    }

    /**
     * The base version waits for nothing and returns at once.
     */
    public void joinAllPendingOperations() throws InterruptedException {
    }

    public abstract void execute(Job<R> job);

    public abstract Job.State getCurrentTransactionState();

    /**
     * Guards blocking calls: when the current transaction state is RUNNING or FINISHING the caller
     * is inside a visitor, so the call is refused. CREATED, DONE and a null state pass.
     */
    private void verifyNotInTransaction() {
        final Job.State jobState = getCurrentTransactionState();
        if (jobState == Job.State.RUNNING || jobState == Job.State.FINISHING)
            throw new IllegalStateException("This method may not be called from within a visitor");
    }

    /**
     * Shorthand that closes the transaction when the operation ends (keepTransactionOpen is
     * false).
     */
    public final <T> Job<R> descend(LockMode lockMode, Operation<R, T> op) {
        return descend(lockMode, false, op);
    }

    public <T> Job<R> descend(LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op) {
        return runOrAppenJob(createDescendJob(lockMode, keepTransactionOpen, op));
    }

    /**
     * The job is created and run on this scheduler; the other scheduler is only passed to the
     * factory. isCompatibleJoinScheduler is not consulted here.
     */
    public <T, R2, T2> Job<R> descendJoin(Scheduler<R2> other, LockMode lockMode, JoinOperation<R, T, R2, T2> op) {
        return runOrAppenJob(createJoinJob(op, lockMode, other));
    }

    public <T> Job<R> climb(R dataRef, ClimbOperation<R, T> climbOp, LockMode lockMode) {
        return runOrAppenJob(createClimbJob(dataRef, climbOp, lockMode));
    }

    protected abstract boolean isCompatibleJoinScheduler(Scheduler other);

    public abstract <T> Job<R> createDescendJob(LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op);

    public abstract <T> Job<R> createClimbJob(R dataRef, ClimbOperation<R, T> climbOp, LockMode lockMode);

    public abstract <T, R2, T2> Job<R> createJoinJob(JoinOperation<R, T, R2, T2> op, LockMode lockMode, Scheduler<R2> other);

    public abstract Collection<Object> createCollection();

    /**
     * A sync with a list of child jobs. The children are started only after this job's own sync is
     * released in done.
     */
    protected static abstract class Job<R> extends SimpleSync implements Runnable {
        public static enum State {
            CREATED, RUNNING, FINISHING, DONE
        }

        /**
         * Synchronized because children may be added from several worker threads while done takes
         * its snapshot.
         */
        private final List<Job> children = Collections.synchronizedList(new ArrayList<Job>());

        public abstract Scheduler<R> getScheduler();

        public abstract SpatialStore<R> getStore();

        public <T> RTree<T, R> getTree() {
            return getScheduler().getTree();
        }

        public abstract State getState();

        @Override
        public abstract void run();

        public abstract <T> void descendAgain(LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op);

        /**
         * When a subclass returns true, done re-executes the job instead of finishing it.
         */
        boolean shouldDescendAgain() {
            return false;
        }

        /**
         * The child goes into two places: the local list, which done uses to execute it, and the
         * superclass's own child bookkeeping.
         */
        public void addChild(Job<R> job) {
            getScheduler().record(1, "Scheduler.Job", "addChild", "adding child job %s to job %s", job, this);
            children.add(job);
            super.addChild(job);
        }

        @Override
        public void done() {
            // If the job descends again, its sync is not released and its children are not started
            // yet; this happens on the later done that finally finishes it.
            if (shouldDescendAgain()) {
                getScheduler().record(1, "Scheduler.Job", "done", "job %s is descending again", this);
                getScheduler().execute(this);
            } else {
                getScheduler().record(1, "Scheduler.Job", "done", "releasing sync for job %s. (may wait for child jobs)", this);
                // Waiters are released before the children run, as the log message notes; the
                // superclass may wait for child jobs here.
                super.done();
                // toArray gives a snapshot taken under the list's lock, so a child added during
                // the loop is not executed by this call. The list is never cleared.
                for (Job<R> childJob : children.toArray(new Job[0])) {
                    getScheduler().record(1, "Scheduler.Job", "done", "Executing child job %s of job %s", childJob, this);
                    getScheduler().execute(childJob);
                }
            }
        }

        @Override
        public void join() throws InterruptedException {
            // Both join variants refuse to block when called from inside a running transaction.
            // The timed variant's result comes straight from the superclass.
            getScheduler().verifyNotInTransaction();
            super.join();
        }

        @Override
        public boolean join(long timeout, TimeUnit unit) throws InterruptedException {
            getScheduler().verifyNotInTransaction();
            return super.join(timeout, unit);
        }
    }

    /**
     * Carries the job it works for, that job's thread recorder, and the ban-schedule flag.
     * Subclasses implement locking, scheduling and data access; the concrete methods build store
     * updates and propagation on top of them.
     */
    protected static abstract class Task<R> {
        private final Job<R> job;
        private final FlightRecorder.ThreadRecorder recorder;
        /**
         * postLockChild sets this to true only when localOnly is set, and its finally block always
         * resets it to false.
         */
        private boolean banSchedule;

        public Task(Job<R> job) {
            this.job = job;
            // The recorder exists only in debug mode and only when the task has a job. It relies
            // on the scheduler's flightRecorder being non-null in debug mode, which the
            // constructor ensures.
            this.recorder = Debug.isDebug() && job != null ? job.getScheduler().flightRecorder.get() : null;
        }

        SpatialStore<R> getStore() {
            return job.getStore();
        }

        Job<R> getJob() {
            return job;
        }

        public boolean isBanSchedule() {
            return banSchedule;
        }

        public void setBanSchedule(boolean banSchedule) {
            this.banSchedule = banSchedule;
        }

        /**
         * Timing comes from the subclass's monitor, so propagate and postLockChild measure with
         * the same clock they report to.
         */
        public long nanoTime() {
            return getMonitor().nanoTime();
        }

        public abstract PerformanceMonitor getMonitor();

        public abstract <T> void schedulePropagate(RNode<R, T> node);

        public abstract <T> void schedule(RNode<R, T> node, int childIndex, LockMode lockMode, Operation<R, T> op);

        public abstract <T> void reschedule(Operation<R, T> op);

        public abstract <T, R2, T2> void scheduleJoin(AABoundedRO<R> aabb1, int index1, LockMode lockMode1, AABoundedRO<R2> aabb2, int index2, LockMode lockMode2, JoinOperation<R, T, R2, T2> op);

        public abstract boolean finalizeLock(LockMode lockMode);

        public abstract boolean lockData(R dataRef, int version, LockMode lockMode);

        public abstract void bifurcate();

        public abstract void unlockData(R ref, LockMode lockMode);

        public abstract boolean tryLockNodeXSpecial(R ref);

        public abstract void unlockNodeXSpecial(R ref);

        public abstract void unlockNodeX(R ref);

        public abstract boolean amHoldingX(R ref);

        public abstract Object dontUnlockData() throws IKnowWhatImDoing;

        public abstract <T> Data<R, T> getDataFromDescriptor(Object descriptor);

        public abstract R getParentFromDescriptor(Object descriptor);

        public abstract void unlockData(Object descriptor);

        public abstract AABoundedRO<R> get(R ref);

        /**
         * In this base class it is the same as removeFromStore; subclasses may treat unlocked data
         * differently.
         */
        public void removeUnlockedDataFromStore(R ref) {
            removeFromStore(ref);
        }

        public void removeFromStore(R ref) {
            record(1, "Scheduler.Task", "removeFromStore", "Deleting %s from store.", ref);
            getStore().remove(ref);
        }

        public void setParent(R ref, R parentRef) {
            record(1, "Scheduler.Task", "setParent", "Setting parent ref for %s: %s.", ref, parentRef);
            getStore().setParent(ref, parentRef);
        }

        public R getParent(R ref) throws IKnowWhatImDoing {
            return getStore().getParent(ref);
        }

        /**
         * The CAS result is only logged, and only in debug mode; the caller is not told whether
         * the swap happened.
         */
        public void casParent(R ref, R oldParentRef, R newParentRef) {
            record(1, "Scheduler.Task", "casParent", "Possibly CASing parent ref for %s: %s -> %s.", ref, oldParentRef, newParentRef);
            boolean res = getStore().casParent(ref, oldParentRef, newParentRef);
            if (Debug.isDebug())
                record(1, "Scheduler.Task", "casParent", "CAS result: %s.", res);
        }

        public <T> RTree<T, R> getTree() {
            return job.getTree();
        }

        public abstract R getParent();

        public abstract R propagate(R ref);

        /**
         * Propagates a child's change upward. With a known parent it delegates to postLockChild
         * without localOnly. With a null parent it rearranges the child node in place, with no
         * parent passed.
         */
        protected void propagate(R child, R parent) {
            if (parent != null)
                postLockChild(child, parent, false);
            else {
                final long startTime = nanoTime();
                // The cast assumes the child ref resolves to an RNode. A missing or deleted node
                // returns early, and that early return adds no time to the monitor.
                final RNode<R, ?> node = (RNode<R, ?>) get(child);
                if (node == null || node.isDeleted())
                    return;
                // Rearranging may delete the node, so everything after this call is skipped for a
                // node that became deleted.
                node.rearrangeUp(this, null, 0, true);
                if (!node.isDeleted()) {
                    node.beforeUnlockX(this);
                    // While STALE_IN_PARENT is still set after the rearrangement, another propagate
                    // is scheduled for the same node.
                    if (node.isFlag(RNode.STALE_IN_PARENT))
                        schedulePropagate(node);
                    verifyNodeInvariants(node, null, null, false);
                }
                // Only this branch records its own time; the postLockChild branch records time
                // inside postLockChild.
                getMonitor().addPropagate(nanoTime() - startTime);
            }
        }

        /**
         * Returns the parent node's postLockChild result, or 0 when the parent or the child is
         * missing or already deleted. With localOnly set, scheduling is banned for the duration of
         * the call.
         */
        protected int postLockChild(R child, R parent, boolean localOnly) {
            record(1, "Scheduler", "postLockChild", "%s -> %s. localOnly: %s", child, parent, localOnly);
            if (localOnly)
                setBanSchedule(true);

            final long startTime = nanoTime();
            try {
                final RNode<R, ?> propagateParent = (RNode<R, ?>) get(parent);
                if (propagateParent == null || propagateParent.isDeleted()) {
                    record(1, "Scheduler", "postLockChild", "abandoning stale propagate %s -> %s. Parent was deleted", child, parent);
                    return 0;
                }
                final AABoundedRO<R> c = get(child);
                if (c == null || c.isDeleted()) {
                    record(1, "Scheduler", "postLockChild", "abandoning stale propagate %s -> %s. Child was deleted", child, parent);
                    return 0;
                }
                try {
                    // The check runs only when assertions are enabled. If reading the parent
                    // throws IKnowWhatImDoing, the check is skipped rather than failing.
                    assert Objects.equal(SpatialStore.getParent1(c), parent);
                } catch (IKnowWhatImDoing e) {
                }

                record(1, "Scheduler", "postLockChild", "child %s parent %s. Calling postLockChild", child, parent);
                final int res = propagateParent.postLockChild(this, child, localOnly);
                // Runs after the parent has been updated. A child that is an RNode and still alive
                // gets its before-unlock step, and its invariants are checked with postWrite set
                // to true.
                if (!c.isDeleted() && c instanceof RNode) {
                    ((RNode) c).beforeUnlockX(this);
                    verifyNodeInvariants((RNode<R, ?>) c, null, null, true);
                }
                return res;
            } finally {
                // Runs on every exit, early zero returns included: elapsed time is always added
                // and the ban flag is always cleared, even if it was already true before the call.
                getMonitor().addPropagate(nanoTime() - startTime);
                setBanSchedule(false);
            }
        }

        /**
         * The sibling starts with a copy of the node's bounds as returned by getAABB and at the
         * same level; the caller is expected to redistribute entries.
         */
        public <T> RNode<R, T> createSibling(RNode<R, T> node) {
            final RNode<R, T> newSibling = createNode(node.getAABB(), node.getLevel());
            record(1, "Scheduler.Task", "createSibling", "created a new sibling %s for node %s", newSibling.getRef(), node.getRef());
            return newSibling;
        }

        public <T> RNode<R, T> createNode(AABB aabb, int level) {
            final RNode<R, T> node = this.<T>getTree().createNode(this, aabb, level);
            record(1, "Scheduler.Task", "createNode", "created new node %s at level %s with bounds %s", node.getRef(), level, aabb);
            return node;
        }

        public <T> Data<R, T> createData(AABB aabb, T obj) {
            final Data<R, T> data = getTree().createData(this, aabb, obj);
            record(1, "Scheduler.Task", "createData", "created new element %s with bounds %s", data.getRef(), aabb);
            return data;
        }

        /**
         * Schedules a {@link Demote} of the given data element into the node's child at {@code intoChild}.
         */
        public <T> boolean demote(RNode<R, T> node, int index, R dataRef, AABB aabb, int intoChild, boolean onlyIfScheduled) {
            if (Debug.isDebug())
                record(1, "Scheduler.Task", "demote", "demoting %s, %s from %s, into child %s (%s)", dataRef, aabb, node.getRef(), intoChild, node.getChild(this, intoChild));
            // The caller must already hold the node's X lock. The method always returns true, and
            // onlyIfScheduled and index are not used here.
            assert amHoldingX(node.getRef());
            // The demotion runs later as its own scheduled step under an X lock on the target
            // child, not inside this call.
            schedule(node, intoChild, LockMode.X, new Demote<>(node.getRef(), dataRef, aabb));
            return true;
        }

        public abstract void upgradeAllNodeLocksToX();

        public abstract int isDataAabbEqual(R ref, AABB aabb);

        public abstract <T> RNode.Iterator<R, T> nodeIterator(int startIndex);

        public abstract <R2, T2> RNode.Iterator<R2, T2> joinNodeIterator(int startIndex);

        /**
         * Same as nodeIterator(startIndex) with startIndex 0.
         */
        public <T> RNode.Iterator<R, T> nodeIterator() {
            // Iterates from the first child.
            return nodeIterator(0);
        }

        public <R2, T2> RNode.Iterator<R2, T2> joinNodeIterator() {
            return joinNodeIterator(0);
        }

        /**
         * Invariant checks cost time, so they run only when Debug reports assertions enabled. The
         * cast lets the node check itself against this task under its own ref type.
         */
        final <Ref> void verifyNodeInvariants(RNode<Ref, ?> node, Ref parent, AABB boundsInParent, boolean postWrite) {
            if (Debug.isAssertionsEnabled())
                node.verifyInvariants((Task<Ref>) this, parent, boundsInParent, postWrite);
        }

        public void record(int level, String clazz, String method, String format) {
            // Checks that the recorder is null exactly when debug mode is off. Each overload then
            // forwards to the matching static record, which drops the message when the recorder is
            // null.
            assert Debug.isDebug() ^ recorder == null;
            Scheduler.record(recorder, level, clazz, method, format);
        }

        public void record(int level, String clazz, String method, String format, Object arg1) {
            assert Debug.isDebug() ^ recorder == null;
            Scheduler.record(recorder, level, clazz, method, format, arg1);
        }

        public void record(int level, String clazz, String method, String format, Object arg1, Object arg2) {
            assert Debug.isDebug() ^ recorder == null;
            Scheduler.record(recorder, level, clazz, method, format, arg1, arg2);
        }

        public void record(int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3) {
            assert Debug.isDebug() ^ recorder == null;
            Scheduler.record(recorder, level, clazz, method, format, arg1, arg2, arg3);
        }

        public void record(int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3, Object arg4) {
            assert Debug.isDebug() ^ recorder == null;
            Scheduler.record(recorder, level, clazz, method, format, arg1, arg2, arg3, arg4);
        }

        public void record(int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
            assert Debug.isDebug() ^ recorder == null;
            Scheduler.record(recorder, level, clazz, method, format, arg1, arg2, arg3, arg4, arg5);
        }

        public void record(int level, String clazz, String method, String format, Object... args) {
            assert Debug.isDebug() ^ recorder == null;
            Scheduler.record(recorder, level, clazz, method, format, args);
        }
    }

    /**
     * Default hooks do nothing: init accepts, both run variants ignore their argument, and getAABB
     * returns null. Subclasses override only the hooks they need.
     */
    protected static abstract class Operation<R, T> implements AABounded {
        public boolean init(Task<R> task) {
            return true;
        }

        public void run(Task<R> task, Data<R, T> data) {
        }

        public void run(Task<R> task, RNode<R, T> node) {
        }

        @Override
        public AABB getAABB() {
            return null;
        }

        public void done(Task<R> task) {
        }

        public void doneExceptionally(Task<R> task, Throwable e) {
        }
    }

    /**
     * Join operations visit pairs of entries, so the single-entry run methods inherited from
     * Operation throw UnsupportedOperationException.
     */
    protected static abstract class JoinOperation<R, T, R2, T2> extends Operation<R, T> {
        abstract void run(Task<R> task, AABoundedRO<R> aabb1, AABoundedRO<R2> aabb2, boolean sameTree);

        public void run(Task<R> task, Data<R, T> data1, Data<R2, T2> data2) {
        }

        @Override
        public void run(Task<R> task, RNode<R, T> node) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void run(Task<R> task, Data<R, T> data) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Every hook is abstract: the data hook and climb report through a boolean, and the node run
     * hook and getDescendOperation return an Operation to descend with.
     */
    protected static abstract class ClimbOperation<R, T> {
        public abstract boolean run(Task<R> task, Data<R, T> data);

        public abstract boolean climb(Task<R> task, RNode<R, T> node);

        public abstract Operation<R, T> run(Task<R> task, RNode<R, T> node);

        public abstract Operation<R, T> getDescendOperation();
    }

    ////////// Flight Recorder ///////////////////////////////////
    private static final AtomicBoolean requestShutdown = new AtomicBoolean(false);
    /**
     * Static flags, so they are shared by every Scheduler in the VM: at most one debug shutdown is
     * requested and at most one dump file is written.
     */
    private static final AtomicBoolean fileDumped = new AtomicBoolean(false);

    /**
     * Reports the error on stderr and in the flight recorder, then stops the recorder. Only the
     * first thread to fail requests the exit through Debug.exit; later threads return after
     * stopping the recorder. No dump file is written here.
     */
    private void debugUncaughtException(Thread t, Throwable e) {
        System.err.println("DEBUG MODE: SpaceBase has encountered an internal error in thread " + t.getName() + ":");
        e.printStackTrace(System.err);
        // Logged at level 0 with the stack trace array passed as a separate argument.
        record(0, "Scheduler", "uncaughtException", "SPACEBASE INTERNAL ERROR %s IN THREAD %s: %s", e, t.getName(), e.getStackTrace());
        flightRecorder.stop();
        if (requestShutdown.compareAndSet(false, true)) {
            System.err.println("SHUTTING DOWN THE VM.");
            Debug.exit(1);
        }
    }

    /**
     * Writes the recorder to the configured dump file once per VM. A null or blank file name
     * prints a notice on every call. After the first successful CAS, later calls do nothing, even
     * from other schedulers.
     */
    protected void dumpRecorder() {
        if (Debug.isDebug()) {
            String fileName = Debug.getDumpFile();
            if (fileName == null || fileName.trim().equals("")) {
                System.err.println("NO ERROR LOG FILE SPECIFIED.");
            } else if (fileDumped.compareAndSet(false, true)) {
                dumpRecorder(fileName);
            }
        }
    }

    /**
     * Also guarded by debug mode, so flightRecorder is non-null here.
     */
    protected void dumpRecorder(String filename) {
        if (Debug.isDebug()) {
            flightRecorder.dump(filename);
        }
    }

    /**
     * When the scheduler has no recorder (debug mode off) these overloads do nothing. Otherwise
     * they log through the calling thread's recorder obtained from flightRecorder.get().
     */
    public void record(int level, String clazz, String method, String format) {
        if (flightRecorder != null)
            record(flightRecorder.get(), level, clazz, method, format);
    }

    public void record(int level, String clazz, String method, String format, Object arg1) {
        if (flightRecorder != null)
            record(flightRecorder.get(), level, clazz, method, format, arg1);
    }

    public void record(int level, String clazz, String method, String format, Object arg1, Object arg2) {
        if (flightRecorder != null)
            record(flightRecorder.get(), level, clazz, method, format, arg1, arg2);
    }

    public void record(int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3) {
        if (flightRecorder != null)
            record(flightRecorder.get(), level, clazz, method, format, arg1, arg2, arg3);
    }

    public void record(int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3, Object arg4) {
        if (flightRecorder != null)
            record(flightRecorder.get(), level, clazz, method, format, arg1, arg2, arg3, arg4);
    }

    public void record(int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        if (flightRecorder != null)
            record(flightRecorder.get(), level, clazz, method, format, arg1, arg2, arg3, arg4, arg5);
    }

    public void record(int level, String clazz, String method, String format, Object... args) {
        if (flightRecorder != null)
            record(flightRecorder.get(), level, clazz, method, format, args);
    }

    /**
     * These overloads pack their fixed arguments into a fresh array. The no-argument form passes
     * null, so no array is built.
     */
    private static void record(FlightRecorder.ThreadRecorder recorder, int level, String clazz, String method, String format) {
        if (recorder != null)
            recorder.record(level, makeFlightRecorderMessage(clazz, method, format, null));
    }

    private static void record(FlightRecorder.ThreadRecorder recorder, int level, String clazz, String method, String format, Object arg1) {
        if (recorder != null)
            recorder.record(level, makeFlightRecorderMessage(clazz, method, format, new Object[]{arg1}));
    }

    private static void record(FlightRecorder.ThreadRecorder recorder, int level, String clazz, String method, String format, Object arg1, Object arg2) {
        if (recorder != null)
            recorder.record(level, makeFlightRecorderMessage(clazz, method, format, new Object[]{arg1, arg2}));
    }

    private static void record(FlightRecorder.ThreadRecorder recorder, int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3) {
        if (recorder != null)
            recorder.record(level, makeFlightRecorderMessage(clazz, method, format, new Object[]{arg1, arg2, arg3}));
    }

    private static void record(FlightRecorder.ThreadRecorder recorder, int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3, Object arg4) {
        if (recorder != null)
            recorder.record(level, makeFlightRecorderMessage(clazz, method, format, new Object[]{arg1, arg2, arg3, arg4}));
    }

    private static void record(FlightRecorder.ThreadRecorder recorder, int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        if (recorder != null)
            recorder.record(level, makeFlightRecorderMessage(clazz, method, format, new Object[]{arg1, arg2, arg3, arg4, arg5}));
    }

    private static void record(FlightRecorder.ThreadRecorder recorder, int level, String clazz, String method, String format, Object... args) {
        if (recorder != null)
            recorder.record(level, makeFlightRecorderMessage(clazz, method, format, args));
    }

    /**
     * Replaces each ArrayRNode argument with a clone, in place in the array it was given, so the
     * message keeps the node's state at the time of recording even if the node changes later. With
     * varargs callers this writes into the array they passed.
     */
    private static FlightRecorderMessage makeFlightRecorderMessage(String clazz, String method, String format, Object[] args) {
        if (args != null) {
            for (int i = 0; i < args.length; i++)
                args[i] = possiblyClone(args[i]);
        }
        return new FlightRecorderMessage(clazz, method, format, args);
    }

    /**
     * Only ArrayRNode instances are cloned; all other values, null included, go through unchanged.
     */
    private static Object possiblyClone(Object obj) {
        try {
            if (!(obj instanceof ArrayRNode))
                return obj;
            return ((ArrayRNode) obj).clone();
        } catch (CloneNotSupportedException e) {
            // Cloning an ArrayRNode is not expected to fail, so a CloneNotSupportedException is
            // turned into an AssertionError rather than declared.
            throw new AssertionError(e);
        }
    }
}
