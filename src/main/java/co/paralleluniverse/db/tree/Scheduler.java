/*
 * Runs operations against a tree held in a DbStore and gives them a locking and recording context.
 * Each public entry point (descend, descendJoin, climb, visitElement) builds a Job through a
 * create*Job overload, which gets a fresh Syncer from the syncFactory. It then passes the job to
 * runOrAppenJob, which calls the subclass's execute and sends unexpected failures to the
 * uncaught-exception handler. A Job keeps child jobs and, when done() runs, either executes itself
 * again or releases its syncer and then executes its children. Task is the per-job context through
 * which Operation, JoinOperation and ClimbOperation callbacks lock, schedule and propagate
 * changes. In debug mode a flight recorder collects messages per thread; otherwise every record
 * call does nothing.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.monitoring.FlightRecorder;
import co.paralleluniverse.common.monitoring.FlightRecorder.ThreadRecorder;
import co.paralleluniverse.common.monitoring.FlightRecorderMessage;
import co.paralleluniverse.common.monitoring.FlightRecorderMessageFactory;
import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.common.util.Exceptions;
import co.paralleluniverse.common.util.Objects;
import co.paralleluniverse.db.tree.monitoring.PerformanceMonitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * R is the type of the references the store uses to address nodes and data elements; subclasses
 * supply how jobs are built, queued and executed.
 */
public abstract class Scheduler<R> {
    private final DbStore<R, ?> store;
    /**
     * Null until setTree is called once after construction; getTree returns null before then.
     */
    private Tree<R, ?> tree;
    protected final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    /**
     * Null outside debug mode, and both Scheduler.record and the Task recorders depend on that
     * null check.
     */
    private final FlightRecorder flightRecorder;
    private final Product product;
    /**
     * Used by the convenience create*Job overloads to give each new job its own Syncer.
     */
    protected final SyncFactory<?> syncFactory;

    public Scheduler(DbStore<R, ?> store, DbBuilder builder) {
        this.product = builder.getProduct();
        this.store = store;
        // In debug mode the global recorder is shared if one exists, otherwise a new one named
        // after the store is made. Outside debug mode it stays null.
        this.flightRecorder = Debug.isDebug() ? (Debug.getGlobalFlightRecorder() != null ? Debug.getGlobalFlightRecorder() : new FlightRecorder(store.getName())) : null;
        this.uncaughtExceptionHandler = makeUncaughtExceptionHandler(builder.getUncaughtExceptionHandler());
        this.syncFactory = builder.getSyncFactory();
    }

    /**
     * In debug mode the builder's handler is ignored and replaced by debugUncaughtException.
     * Otherwise the builder's handler is used, or, if it is null, a default handler that prints
     * the stack trace and exits with status 1.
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
            // The parameter itself is reassigned, so the default is built only when the builder
            // gave no handler.
            if (uncaughtExceptionHandler == null)
                uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        System.err.println("Parallel Universe software has encountered an internal error in thread " + t.getName() + ":");
                        e.printStackTrace(System.err);
                        Debug.exit(1);
                    }
                };
            return uncaughtExceptionHandler;
        }
    }

    <T> Tree<R, T> getTree() {
        // Unchecked cast: the caller picks T and nothing checks it against the tree's real element
        // type.
        return (Tree<R, T>) tree;
    }

    public void setTree(Tree<R, ?> tree) {
        // The tree may be set only once; a second call throws even if it passes the same tree.
        if (this.tree != null)
            throw new RuntimeException("Tree for this scheduler has already been set");
        this.tree = tree;
    }

    public DbStore<R, ?> getStore() {
        return store;
    }

    public void unregisterMBeans() {
        // Outside debug mode there is no recorder, so this does nothing.
        if (flightRecorder != null)
            flightRecorder.unregisterMBean();
    }

    public abstract int getQueueLength();

    /**
     * Executes the job through the subclass and returns the same job so the caller can join on it.
     * A UserException passes straight through without reaching the handler. Any other Throwable is
     * first reported to the handler and then rethrown. Note that the default non-debug handler
     * calls Debug.exit(1) before the rethrow.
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
            // Gives the compiler a throw on this path after rethrow, since it cannot tell that the
            // method ends here.
            throw new AssertionError("unreachable");
        }
    }

    public abstract void execute(Job<R> job);

    public abstract Job.State getCurrentTransactionState();

    public boolean isInTransaction() {
        // A null, CREATED or DONE state all count as outside a transaction.
        Job.State jobState = getCurrentTransactionState();
        return jobState == Job.State.RUNNING || jobState == Job.State.FINISHING;
    }

    /**
     * Job.preJoin calls this, so a job cannot be joined from inside a running operation.
     */
    void verifyNotInTransaction() {
        if (isInTransaction())
            throw new IllegalStateException("This method may not be called from within a visitor");
    }

    public final <T> Job<R> descend(LockMode lockMode, Operation<R, T> op) {
        // Closes the transaction when the descend ends (keepTransactionOpen is false).
        return descend(lockMode, false, op);
    }

    public <T> Job<R> descend(LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op) {
        return runOrAppenJob(createDescendJob(lockMode, keepTransactionOpen, op));
    }

    /**
     * The other scheduler owns the second tree; its reference and element types are R2 and T2.
     */
    public <T, R2, T2> Job<R> descendJoin(Scheduler<R2> other, LockMode lockMode, JoinOperation<R, T, R2, T2> op) {
        return runOrAppenJob(createJoinJob(op, lockMode, other));
    }

    public <T> Job<R> climb(R dataRef, ClimbOperation<R, T> climbOp, LockMode lockMode) {
        return runOrAppenJob(createClimbJob(dataRef, climbOp, lockMode));
    }

    public <T> Job<R> visitElement(R dataRef, Operation<R, T> op, LockMode lockMode) {
        return runOrAppenJob(createElementJob(dataRef, op, lockMode));
    }

    /**
     * Subclasses decide which schedulers can take part in a join with this one.
     */
    protected abstract boolean isCompatibleJoinScheduler(Scheduler that);

    /**
     * Each convenience overload makes a new Syncer from syncFactory. Callers that need a shared or
     * specific Syncer use the abstract overload that takes one.
     */
    public final <T> Job<R> createDescendJob(LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op) {
        return createDescendJob(syncFactory.createSync(), lockMode, keepTransactionOpen, op);
    }

    public final <T> Job<R> createClimbJob(R dataRef, ClimbOperation<R, T> climbOp, LockMode lockMode) {
        return createClimbJob(syncFactory.createSync(), dataRef, climbOp, lockMode);
    }

    public final <T, R2, T2> Job<R> createJoinJob(JoinOperation<R, T, R2, T2> op, LockMode lockMode, Scheduler<R2> other) {
        return createJoinJob(syncFactory.createSync(), op, lockMode, other);
    }

    public final <T> Job<R> createElementJob(R dataRef, Operation<R, T> op, LockMode lockMode) {
        return createElementJob(syncFactory.createSync(), dataRef, op, lockMode);
    }

    public abstract <T> Job<R> createDescendJob(Syncer syncer, LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op);

    public abstract <T> Job<R> createClimbJob(Syncer syncer, R dataRef, ClimbOperation<R, T> climbOp, LockMode lockMode);

    public abstract <T, R2, T2> Job<R> createJoinJob(Syncer syncer, JoinOperation<R, T, R2, T2> op, LockMode lockMode, Scheduler<R2> other);

    public abstract <T> Job<R> createElementJob(Syncer syncer, R dataRef, Operation<R, T> op, LockMode lockMode);

    public abstract Collection<Object> createCollection();

    /**
     * A unit of scheduled work. Subclasses define run, state and completion, and this base class
     * handles children and the handoff in done().
     */
    public abstract static class Job<R> implements Runnable {
        public static enum State {
            /**
             * isInTransaction treats RUNNING and FINISHING as inside a transaction.
             */
            CREATED, RUNNING, FINISHING, DONE
        };
        /**
         * May be null; every use in this class checks for null first.
         */
        final Syncer syncer;
        /**
         * Synchronized because children may be added from threads other than the one running
         * done(), which runs over a copy.
         */
        private final List<Job> children = Collections.synchronizedList(new ArrayList<Job>());

        public Job(Syncer syncer) {
            // Links the syncer back to this job so it knows which job it serves.
            this.syncer = syncer;
            if (syncer != null)
                syncer.setJob(this);
        }

        public abstract Scheduler<R> getScheduler();

        public abstract DbStore<R, ?> getStore();

        public <T> Tree<R, T> getTree() {
            // Same unchecked cast as Scheduler.getTree.
            return getScheduler().getTree();
        }

        public Syncer getSyncer() {
            return syncer;
        }

        public abstract State getState();

        @Override
        public abstract void run();

        public abstract <T> void descendAgain(LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op);

        /**
         * A subclass that returns true makes done() execute this job again instead of finishing
         * it.
         */
        public boolean shouldDescendAgain() {
            return false;
        }

        /**
         * Child jobs are not started here. They wait until this job's done() takes the finishing
         * path. The syncer link is made only when both jobs have a syncer; otherwise the child is
         * tracked at job level only.
         */
        public void addChild(Job<R> job) {
            getScheduler().record(1, "Scheduler.Job", "addChild", "adding child job %s to job %s", job, this);
            children.add(job);
            if (this.syncer != null && job.syncer != null)
                this.syncer.addChild(job.syncer);
        }

        /**
         * On the descend-again path the syncer is not released and the children are not run; they
         * stay queued for a later done(). On the finishing path the syncer is released first, and
         * then each child registered so far is passed to execute.
         */
        public void done() {
            if (shouldDescendAgain()) {
                getScheduler().record(1, "Scheduler.Job", "done", "job %s is descending again", this);
                getScheduler().execute(this);
            } else {
                getScheduler().record(1, "Scheduler.Job", "done", "releasing sync for job %s. (may wait for child jobs)", this);
                if (syncer != null)
                    syncer.done();
                // toArray takes a snapshot, so adding children from another thread cannot break
                // the loop. A child added after the snapshot is not executed by this call.
                for (Job<R> childJob : children.toArray(new Job[0])) {
                    getScheduler().record(1, "Scheduler.Job", "done", "Executing child job %s of job %s", childJob, this);
                    getScheduler().execute(childJob);
                }
            }
        }

        public List<Job> getChildren() {
            // Returns the live synchronized list, not a copy. Iterating over it requires
            // synchronizing on the list.
            return children;
        }

        public Collection<R> getMigratedRefs() {
            return Collections.emptyList();
        }

        /**
         * Default for jobs that have already completed by the time execute returns; asynchronous
         * subclasses override it to wait.
         */
        public void join() {
            // do nothing
        }

        public boolean join(long timeout, TimeUnit unit) {
            // Reports completion within any timeout, matching the no-op join above.
            return true;
        }

        public abstract boolean isDone();

        public void preJoin() {
            // Throws IllegalStateException when called from inside a transaction.
            getScheduler().verifyNotInTransaction();
        }

        public void postJoin() {
        }

        public Object getResult() {
            return null;
        }
    }

    /**
     * The execution context passed to operation callbacks for one job. It holds the job, a
     * debug-only thread recorder and a flag that postLockChild raises while it runs a local-only
     * step.
     */
    public static abstract class Task<R> {
        private final Job<R> job;
        /**
         * Taken from the thread that builds the task. Records made on other threads go to the
         * global recorder through getRecorder.
         */
        private final ThreadRecorder recorder;
        /**
         * Set to true by postLockChild for localOnly calls and reset to false in its finally
         * block.
         */
        private boolean banSchedule;

        public Task(Job<R> job) {
            this.job = job;
            if (Debug.isDebug() && job != null) {
                // In debug mode the scheduler's recorder is non-null, because the constructor
                // created it under the same condition.
                this.recorder = job.getScheduler().flightRecorder.get();
                if (recorder != null)
                    this.recorder.setAux(job.getScheduler().product.getFlightRecorderMessageFactory());
            } else
                this.recorder = null;
        }

        public DbStore<R, ?> getStore() {
            return job.getStore();
        }

        public <R2> DbStore<R2, ?> getOtherStore() {
            // Single-tree tasks have no other store; join tasks can override this.
            return null;
        }

        public Job<R> getJob() {
            return job;
        }

        public boolean isBanSchedule() {
            return banSchedule;
        }

        public void setBanSchedule(boolean banSchedule) {
            this.banSchedule = banSchedule;
        }

        public long nanoTime() {
            return getMonitor().nanoTime();
        }

        public abstract PerformanceMonitor getMonitor();

        public abstract <T> void schedulePropagate(Node<R, T> node);

        public abstract <T> void schedule(Node<R, T> node, int index, LockMode lockMode, Operation<R, T> op);

        public abstract <T> void reschedule(Operation<R, T> op);

        public abstract <T, R2, T2> void scheduleJoin(AbstractReferencedObject<R> obj1, int index1, LockMode lockMode1, AbstractReferencedObject<R2> obj2, int index2, LockMode lockMode2, JoinOperation<R, T, R2, T2> op);

        public abstract <T> LockMode isScheduled(Node<R, T> node, int index);
        
        public abstract <T> void deschedule(Node<R, T> node, int index, R dataRef);

        public abstract boolean finalizeLock(LockMode lockMode);

        public abstract boolean lockData(R dataRef, int version, LockMode lockMode);

        public abstract void bifurcate();

        public abstract void unlockData(R dataRef, LockMode oldLockMode);

        public abstract boolean tryLockNodeXSpecial(R ref);

        public abstract void unlockNodeXSpecial(R ref);

        public abstract void unlockNodeX(R ref);

        public abstract boolean amHoldingX(R ref);

        public abstract Object dontUnlockData() throws IKnowWhatImDoing;

        public abstract <T> Data<R, T> getDataFromDescriptor(Object dataDescriptor);

        public abstract R getParentFromDescriptor(Object dataDescriptor);

        public abstract void unlockData(Object dataDescriptor);

        public abstract AbstractReferencedObject<R> get(R ref);

        public abstract int getVersion(R ref);

        public abstract R getParent();

        public abstract R propagate(R toRef);

        protected void propagate(R toRef, R toLock) {
            // With a parent ref to lock, the work is done in postLockChild with localOnly false.
            // Without one, the node is rearranged in place.
            if (toLock != null) {
                postLockChild(toRef, toLock, false);
            } else { // no parent to lock: rearrange the node itself
                long startTime = nanoTime();
                Node<R, ?> child = (Node<R, ?>) get(toRef);
                // A missing or deleted node is skipped, and no propagate time is added to the
                // monitor for it.
                if (child == null || child.isDeleted())
                    return;

                // Rearranges with no parent reference and index 0, since there is no parent to
                // update.
                child.rearrangeUp(this, null, 0, true);
                if (!child.isDeleted()) {
                    child.beforeUnlockX(this);

                    // The node may still need work after the rearrange; when its flag 1 is set,
                    // another propagate is scheduled for it.
                    if (child.isFlag((byte) 1))
                        schedulePropagate(child);
                    verifyNodeInvariants(child, null, null, false);
                }
                getMonitor().addPropagate(nanoTime() - startTime);
            }
        }

        /**
         * Returns the parent node's postLockChild result, or 0 when either the parent or the child
         * is missing or deleted, which makes the propagate stale. Timing is added in the finally
         * block, so stale attempts are counted too.
         */
        protected int postLockChild(R toRef, R ref, boolean localOnly) {
            record(1, "Scheduler", "postLockChild", "%s -> %s. localOnly: %s", toRef, ref, localOnly);
            // For a local-only propagate, scheduling is banned for the whole call. The finally
            // block resets the flag to false whatever its earlier value was.
            if (localOnly)
                setBanSchedule(true);
            long startTime = nanoTime();
            try {
                Node<R, ?> propagateParent = (Node<R, ?>) get(ref);
                if (propagateParent == null || propagateParent.isDeleted()) {
                    record(1, "Scheduler", "postLockChild", "abandoning stale propagate %s -> %s. Parent was deleted", toRef, ref);
                    return 0;
                }

                AbstractReferencedObject<R> child = get(toRef);
                if (child == null || child.isDeleted()) {
                    record(1, "Scheduler", "postLockChild", "abandoning stale propagate %s -> %s. Child was deleted", toRef, ref);
                    return 0;
                }
                // Checks that the child's stored parent is ref. It runs only with assertions on,
                // and an IKnowWhatImDoing thrown while reading the parent is ignored.
                try {
                    assert Objects.equal(DbStore.getParent1(child), ref);
                } catch (IKnowWhatImDoing t) {
                    // ok
                }

                record(1, "Scheduler", "postLockChild", "child %s parent %s. Calling postLockChild", toRef, ref);
                int res = propagateParent.postLockChild(this, toRef, localOnly);
                // Only node children get the pre-unlock step and the invariant check; data
                // elements skip them, and so does a child deleted by the parent's work.
                if (!child.isDeleted() && child instanceof Node) {
                    ((Node<R, ?>) child).beforeUnlockX(this);
                    verifyNodeInvariants((Node<R, ?>) child, null, null, true);
                }

                return res;
            } finally {
                getMonitor().addPropagate(nanoTime() - startTime);
                setBanSchedule(false);
            }
        }

        public <T> Node<R, T> createNode() {
            return this.<T>getTree().createNode(this);
        }

        public <T> Data<R, T> createData(T data) {
            Data<R, T> elem = this.<T>getTree().createData(this, data);
            // getRef is read from the new element, so the tree must return a non-null element
            // here.
            record(1, "Scheduler.Task", "createData", "created new element %s", elem.getRef());
            return elem;
        }

        public abstract void upgradeAllNodeLocksToX();

        public abstract <T> Node.Iterator<R, T> nodeIterator(int startIndex);

        public abstract <R2, T2> Node.Iterator<R2, T2> joinNodeIterator(int startIndex);

        public <T> Node.Iterator<R, T> nodeIterator() {
            return nodeIterator(0);
        }

        public <R2, T2> Node.Iterator<R2, T2> joinNodeIterator() {
            return joinNodeIterator(0);
        }

        /**
         * Costs nothing unless JVM assertions are on. The cast lets a join task check nodes whose
         * reference type differs from R.
         */
        final <Ref> void verifyNodeInvariants(Node<Ref, ?> node, Ref parent, Object nodeInParent, boolean postWrite) {
            if (Debug.isAssertionsEnabled()) {
                node.verifyInvariants((Task<Ref>) this, parent, nodeInParent, postWrite);
            }
        }

        /**
         * Hook for data that is no longer locked; this base version removes it the same way as
         * removeFromStore.
         */
        public void removeUnlockedDataFromStore(R ref) {
            removeFromStore(ref);
        }

        public void removeFromStore(R ref) {
            record(1, "Scheduler.Task", "removeFromStore", "Deleting %s from store.", ref);
            // The second argument is passed as null; the store defines what that means.
            getStore().remove(ref, null);
        }

        public void setParent(R ref, R newParent) {
            record(1, "Scheduler.Task", "setParent", "Setting parent ref for %s: %s.", ref, newParent);
            getStore().setParent(ref, newParent);
        }

        public R getParent(R ref) throws IKnowWhatImDoing {
            return getStore().getParent(ref);
        }

        /**
         * The log says "possibly" because the store swaps the parent only if the current value
         * matches expectedParent.
         */
        public void casParent(R ref, R expectedParent, R newParent) {
            record(1, "Scheduler.Task", "casParent", "Possibly CASing parent ref for %s: %s -> %s.", ref, expectedParent, newParent);
            getStore().casParent(ref, expectedParent, newParent);
        }

        public <T> Tree<R, T> getTree() {
            return job.getTree();
        }

        /**
         * The fixed-arity overloads build an argument array only after a recorder is found, so
         * calls cost little when recording is off.
         */
        public void record(int level, String clazz, String method, String format) {
            Scheduler.record(recorder, level, clazz, method, format);
        }

        public void record(int level, String clazz, String method, String format, Object arg1) {
            Scheduler.record(recorder, level, clazz, method, format, arg1);
        }

        public void record(int level, String clazz, String method, String format, Object arg1, Object arg2) {
            Scheduler.record(recorder, level, clazz, method, format, arg1, arg2);
        }

        public void record(int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3) {
            Scheduler.record(recorder, level, clazz, method, format, arg1, arg2, arg3);
        }

        public void record(int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3, Object arg4) {
            Scheduler.record(recorder, level, clazz, method, format, arg1, arg2, arg3, arg4);
        }

        public void record(int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
            Scheduler.record(recorder, level, clazz, method, format, arg1, arg2, arg3, arg4, arg5);
        }

        public void record(int level, String clazz, String method, String format, Object... args) {
            Scheduler.record(recorder, level, clazz, method, format, args);
        }
    }

    public static abstract class Operation<R, T> implements Serializable {
        /**
         * Returning true lets the operation proceed. All other callbacks default to doing nothing,
         * so subclasses override only what they use.
         */
        public boolean init(Task<R> task) {
            return true;
        }

        public void run(Task<R> task, Data<R, T> data) {
        }

        public void run(Task<R> task, Node<R, T> node) {
        }

        public void done(Task<R> task) {
        }

        public void doneExceptionally(Task<R> task, Throwable t) {
        }

        public void undo(Task<R> task, Node<R, T> node) {
        }

        public void assertValidStartingNode(Node<R, T> node) {
        }

        public String getDesc() {
            // Defaults to the runtime class name.
            return getClass().getName();
        }

        public Object getResult(Task<R> task) {
            return null;
        }

        public void mergeResult(Object result) {
        }

        public Object getListener() {
            return null;
        }

        public boolean isInsert() {
            return false;
        }

        public boolean isDelete() {
            return false;
        }

        public boolean isUpdate() {
            return false;
        }
    }

    /**
     * A join works on two objects that may come from different trees; sameTree tells the callback
     * which case it is in.
     */
    public static abstract class JoinOperation<R, T, R2, T2> extends Operation<R, T> {
        public abstract void run(Task<R> task, AbstractReferencedObject<R> from, AbstractReferencedObject<R2> to, boolean sameTree);

        public void run(Task<R> task, Data<R, T> aElem, Data<R2, T2> bElem) {
        }

        /**
         * Made final and throwing, so a join can never be run as a single-tree operation by
         * mistake.
         */
        @Override
        public final void run(Task<R> task, Node<R, T> node) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final void run(Task<R> task, Data<R, T> data) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Callbacks used when a job climbs from a data element up through its nodes. The climb and run
     * methods return a boolean, and a node visit returns an Operation.
     */
    public static abstract class ClimbOperation<R, T> {
        public abstract boolean run(Task<R> task, Data<R, T> data);

        public abstract boolean climb(Task<R> task, Node<R, T> node);

        public abstract Operation<R, T> run(Task<R> task, Node<R, T> node);

        public abstract Operation<R, T> getDescendOperation();
    }

    public static interface CompositeOperation<R, T> {
        /**
         * Exposes the operations that a composite operation is made of.
         */
        public List<Operation<R, T>> getOps();
    }

    public FlightRecorder getFlightRecorder() {
        return flightRecorder;
    }

    /**
     * Static, so across all schedulers in the JVM only the first debug-mode internal error shuts
     * the VM down.
     */
    private static final AtomicBoolean requestShutdown = new AtomicBoolean(false);
    /**
     * Static, so the recorder is dumped to a file at most once per JVM, whichever scheduler asks
     * first.
     */
    private static final AtomicBoolean fileDumped = new AtomicBoolean(false);

    /**
     * Prints the error, records it at level 0 and stops the recorder. It can rely on a non-null
     * recorder because this handler is only installed in debug mode, when the constructor creates
     * one. Only the first caller to win the compare-and-set exits the VM; later callers return.
     */
    private void debugUncaughtException(Thread t, Throwable e) {
        System.err.println("DEBUG MODE: Parallel Universe software has encountered an internal error in thread " + t.getName() + ":");
        e.printStackTrace(System.err);

        record(0, "Scheduler", "uncaughtException", "PARALLEL UNIVERSE SOFTWARE INTERNAL ERROR %s IN THREAD %s: %s", e, t.getName(), e.getStackTrace());

        flightRecorder.stop();

        if(requestShutdown.compareAndSet(false, true)) {
            System.err.println("SHUTTING DOWN THE VM.");
            Debug.exit(1);
        }
    }

    protected void dumpRecorder() {
        if (Debug.isDebug()) {
            final String fileName = Debug.getDumpFile();
            // A null or blank file name prints a notice and returns without setting fileDumped, so
            // a later call can still dump.
            if (fileName == null || fileName.trim().equals("")) {
                System.err.println("NO ERROR LOG FILE SPECIFIED.");
                return;
            }

            if (fileDumped.compareAndSet(false, true))
                dumpRecorder(fileName);
        }
    }

    protected void dumpRecorder(String filename) {
        // Debug mode is checked again because this overload can be called directly with a file
        // name.
        if (Debug.isDebug())
            flightRecorder.dump(filename);
    }

    public void record(int level, String clazz, String method, String format) {
        // Uses the calling thread's recorder from the scheduler-wide flight recorder; nothing is
        // recorded outside debug mode.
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

    // falls back to the global recorder when called from a thread other than the recorder's own
    private static ThreadRecorder getRecorder(ThreadRecorder recorder) {
        // A null recorder means recording is off, and null is passed on to the caller.
        if (recorder == null)
            return null;
        if (recorder.getThread() == Thread.currentThread())
            return recorder;
        else {
            FlightRecorder global = Debug.getGlobalFlightRecorder();
            // With no global recorder, the message from a foreign thread is dropped.
            return global != null ? global.get() : null;
        }

    }

    private static void record(ThreadRecorder recorder, int level, String clazz, String method, String format) {
        recorder = getRecorder(recorder);
        if (recorder != null)
            recorder.record(level, makeFlightRecorderMessage(recorder, clazz, method, format, null));
    }

    private static void record(ThreadRecorder recorder, int level, String clazz, String method, String format, Object arg1) {
        recorder = getRecorder(recorder);
        if (recorder != null)
            recorder.record(level, makeFlightRecorderMessage(recorder, clazz, method, format, new Object[]{arg1}));
    }

    private static void record(ThreadRecorder recorder, int level, String clazz, String method, String format, Object arg1, Object arg2) {
        recorder = getRecorder(recorder);
        if (recorder != null)
            recorder.record(level, makeFlightRecorderMessage(recorder, clazz, method, format, new Object[]{arg1, arg2}));
    }

    private static void record(ThreadRecorder recorder, int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3) {
        recorder = getRecorder(recorder);
        if (recorder != null)
            recorder.record(level, makeFlightRecorderMessage(recorder, clazz, method, format, new Object[]{arg1, arg2, arg3}));
    }

    private static void record(ThreadRecorder recorder, int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3, Object arg4) {
        recorder = getRecorder(recorder);
        if (recorder != null)
            recorder.record(level, makeFlightRecorderMessage(recorder, clazz, method, format, new Object[]{arg1, arg2, arg3, arg4}));
    }

    private static void record(ThreadRecorder recorder, int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        recorder = getRecorder(recorder);
        if (recorder != null)
            recorder.record(level, makeFlightRecorderMessage(recorder, clazz, method, format, new Object[]{arg1, arg2, arg3, arg4, arg5}));
    }

    private static void record(ThreadRecorder recorder, int level, String clazz, String method, String format, Object... args) {
        recorder = getRecorder(recorder);
        if (recorder != null)
            recorder.record(level, makeFlightRecorderMessage(recorder, clazz, method, format, args));
    }

    private static FlightRecorderMessage makeFlightRecorderMessage(ThreadRecorder recorder, String clazz, String method, String format, Object[] args) {
        // Recorders that had aux set by the Task constructor build messages through the product
        // factory; others get a plain FlightRecorderMessage.
        FlightRecorderMessageFactory factory = (FlightRecorderMessageFactory) recorder.getAux();
        if (factory != null)
            return factory.makeFlightRecorderMessage(clazz, method, format, args);
        else
            return new FlightRecorderMessage(clazz, method, format, args);
    }
}
