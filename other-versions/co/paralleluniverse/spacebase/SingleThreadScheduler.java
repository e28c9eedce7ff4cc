/*
 * Runs spatial-tree operations synchronously on the caller's thread by turning each job into a
 * walk over one FIFO queue owned by the scheduler. execute runs a job directly. The job's task
 * resets its position, enqueues the root visit and drains the queue, where each entry is either an
 * operation on a node or data element, or a propagation from a node to its parent. Operations
 * queue child visits and propagations on the same queue, so the whole descent finishes inside
 * job.run. Lock calls do nothing and report success, and each task expects the shared queue to be
 * empty when it starts.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.spacebase.util.Objects;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;

class SingleThreadScheduler<R> extends Scheduler<R> {
    /**
     * Shared by every task this scheduler creates; holds OperationDescriptor and
     * PropagateDescriptor entries, polled from the head and appended at the tail.
     */
    final Deque<Object> queue = new ArrayDeque<Object>(20);
    /**
     * Static, so the counts from all schedulers mix: the run counter goes up once per drain of a
     * queue, and the op counter is reset at each drain and counts the descriptors polled in it.
     */
    public static long DBG_RUN_COUNTER = 0L, DBG_OP_COUNTER = 0L;
    /**
     * Set only for the span of execute, and read by getCurrentTransactionState.
     */
    private Job currentJob;

    public SingleThreadScheduler(SingleThreadedStore<R> store, SpaceBaseBuilder builder) {
        super(store, builder);
    }

    @Override
    int getQueueLength() {
        return 0;
    }

    @Override
    protected SingleThreadedStore<R> getStore() {
        return (SingleThreadedStore<R>) super.getStore();
    }

    @Override
    public <T> Job<R> createDescendJob(LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op) {
        // keepTransactionOpen has no effect here; the descend job starts op from the store's root.
        return new SingleThreadDescendJob<R>(this, op, lockMode);
    }

    @Override
    public <T> Job<R> createClimbJob(R dataRef, ClimbOperation<R, T> climbOp, LockMode lockMode) {
        return new SingleThreadClimbJob<R>(this, dataRef, climbOp, lockMode);
    }

    @Override
    public <T, R2, T2> Job<R> createJoinJob(JoinOperation<R, T, R2, T2> op, LockMode lockMode, Scheduler<R2> other) {
        // other must be a SingleThreadScheduler, which is what isCompatibleJoinScheduler checks,
        // or the cast fails.
        return new SingleThreadJoinJob<R, R2>(this, op, lockMode, (SingleThreadScheduler<R2>) other);
    }

    @Override
    public <T, R2, T2> Job<R> descendJoin(Scheduler<R2> other, LockMode lockMode, JoinOperation<R, T, R2, T2> op) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<Object> createCollection() {
        return new HashSet<Object>();
    }

    @Override
    public void execute(Job<R> job) {
        // The job runs to completion on the calling thread; currentJob is cleared even when run
        // throws.
        currentJob = job;
        try {
            job.run();
        } finally {
            currentJob = null;
        }
    }

    @Override
    protected boolean isCompatibleJoinScheduler(Scheduler scheduler) {
        return scheduler instanceof SingleThreadScheduler;
    }

    @Override
    public Job.State getCurrentTransactionState() {
        // Only valid while execute is running a job, since currentJob is null at any other time.
        return currentJob.getState();
    }

    static class SingleThreadJob<R> extends Job<R> {
        /**
         * Built with this job, so it works on the scheduler's shared queue; it is reused if the
         * job runs again.
         */
        final SingleThreadSchedulerTask task;
        final SingleThreadedStore<R> store;
        final SingleThreadScheduler<R> scheduler;
        /**
         * Not final: a descend-again request and a climb that falls back to descending both
         * replace it before the next run.
         */
        Operation<R, ?> op;
        final LockMode rootLockMode;
        private Job.State state;

        public <T> SingleThreadJob(SingleThreadScheduler<R> scheduler, Operation<R, T> op, LockMode rootLockMode) {
            this.scheduler = scheduler;
            this.store = scheduler.getStore();
            this.op = op;
            this.rootLockMode = rootLockMode;
            this.task = new SingleThreadSchedulerTask<R>(this);
            this.state = Job.State.CREATED;
        }

        @Override
        public Job.State getState() {
            return state;
        }

        @Override
        public SingleThreadScheduler<R> getScheduler() {
            return scheduler;
        }

        @Override
        public SingleThreadedStore<R> getStore() {
            return store;
        }

        @Override
        public void run() {
            // start asserts the queue is empty and resets the task's position, which matters
            // because a descend job reruns with the same task.
            task.start();
            try {
                state = Job.State.RUNNING;
                // If init declines, the finally block still marks the job DONE and calls done(),
                // with nothing queued.
                if (!op.init(task))
                    return;

                // Root visit: a null ref makes cont load the store's root, at depth 0 with no
                // parent and no expected bounds.
                task.later(op, null, rootLockMode, false, null, 0, null);
                // Returns only when every visit and propagation queued during the descent has been
                // processed.
                task.run();

                state = Job.State.FINISHING;

                op.done(task);
            } finally {
                // Reached on normal return, early return and exceptions alike, so done() runs in
                // every case; the descend job overrides done() to run again instead.
                state = Job.State.DONE;
                done();
            }
        }

        @Override
        public <T> void descendAgain(LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op) {
            throw new UnsupportedOperationException();
        }
    }

    static class SingleThreadDescendJob<R> extends SingleThreadJob<R> {
        /**
         * Set by descendAgain while the job runs and consumed by done().
         */
        private boolean shouldDescendAgain;

        public <T> SingleThreadDescendJob(SingleThreadScheduler<R> scheduler, Operation<R, T> op, LockMode rootLockMode) {
            super(scheduler, op, rootLockMode);
        }

        @Override
        public void run() {
            super.run();
        }

        /**
         * The descend-again request is cleared before the job runs again with the swapped
         * operation, and before joiners are released.
         */
        @Override
        public void done() {
            // Reading and clearing the flag first means the rerun ends normally unless its own
            // operation asks for yet another descent.
            final boolean again = shouldDescendAgain;
            shouldDescendAgain = false;
            if (again)
                getScheduler().execute(this);
            else
                super.done();
        }

        /**
         * Only records the request and swaps the operation; done() starts the new descent.
         */
        @Override
        public <T> void descendAgain(LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op) {
            this.shouldDescendAgain = true;
            this.op = op;
        }

        @Override
        boolean shouldDescendAgain() {
            return shouldDescendAgain;
        }
    }

    static class SingleThreadClimbJob<R> extends SingleThreadJob<R> {
        final R climbDataRef;
        final ClimbOperation<R, ?> climbOp;

        public <T> SingleThreadClimbJob(SingleThreadScheduler<R> scheduler, R climbDataRef, ClimbOperation<R, T> climbOp, LockMode rootLockMode) {
            // No operation yet; run fills it with the climb's descend operation only when the
            // climb does not finish the work.
            super(scheduler, null, rootLockMode);
            this.climbDataRef = climbDataRef;
            this.climbOp = climbOp;
        }

        /**
         * A climb that finishes the work completes the job without a descent; otherwise the normal
         * descent runs with the climb's descend operation.
         */
        @Override
        public void run() {
            task.start();
            // On the true path done() is called directly, without the state updates and op.done
            // that the descent path makes.
            if (task.climb(climbDataRef, climbOp))
                done();
            else {
                op = climbOp.getDescendOperation();
                super.run();
            }
        }
    }

    static class SingleThreadJoinJob<R, R2> extends SingleThreadJob<R> {
        final SpatialStore<R2> otherStore;

        public <T, T2> SingleThreadJoinJob(SingleThreadScheduler<R> scheduler, JoinOperation<R, T, R2, T2> op, LockMode rootLockMode, SingleThreadScheduler<R2> otherScheduler) {
            super(scheduler, op, rootLockMode);
            this.otherStore = otherScheduler.getStore();
        }

        @Override
        public void run() {
            super.run();
        }
    }

    static class SingleThreadSchedulerTask<R> extends Task<R> {
        private final Deque<Object> queue;
        /**
         * One iterator per task, reset and handed out again by nodeIterator.
         */
        private RNode.Iterator nodeIterator;
        private SpatialStore otherStore;
        /**
         * lockMode, depth, ref and obj describe the visit in progress; cont, climb and propagate
         * set them around each operation and clear ref and obj afterwards, so schedule and
         * reschedule know which node they run on.
         */
        private LockMode lockMode;
        private int depth;
        private R ref;
        private R parent;
        private AABoundedRO obj;

        public <T> SingleThreadSchedulerTask(Job<R> job) {
            super(job);
            this.queue = ((SingleThreadScheduler<R>) job.getScheduler()).queue;
        }

        private void start() {
            // The queue belongs to the scheduler; anything left in it would be run as part of this
            // job.
            assert queue.isEmpty();
            // depth -1 means no visit has started; cont sets the real depth for each visit.
            depth = -1;
            otherStore = null;
            ref = null;
            obj = null;
        }

        @Override
        public AABoundedRO<R> get(R reference) {
            return getStore().get(reference);
        }

        @Override
        public R getParent() {
            return parent;
        }

        @Override
        SingleThreadJob<R> getJob() {
            return (SingleThreadJob<R>) super.getJob();
        }

        void run() {

            DBG_RUN_COUNTER++;
            DBG_OP_COUNTER = 0L;

            try {
                // Operations may queue more entries while the loop runs, so it continues until
                // nothing is left.
                while (!queue.isEmpty()) {
                    DBG_OP_COUNTER++;
                    final Object descriptor = queue.poll();

                    if (descriptor instanceof PropagateDescriptor) {
                        final PropagateDescriptor<R> pd = (PropagateDescriptor<R>) descriptor;
                        propagate(pd.child);
                    } else {
                        final OperationDescriptor<R> od = (OperationDescriptor<R>) descriptor;
                        // getParent reports the visit's parent only for the length of cont.
                        this.parent = od.parent;
                        cont(od.op, od.ref, od.lockMode, od.isData, od.parent, od.depth, od.boundsInParent);
                        this.parent = null;
                    }
                }
            } finally {
                // Clearing even on an exception keeps the next job's empty-queue assertion true.
                queue.clear();
            }
        }

        private void later(Operation<R, ?> op, R ref, LockMode lockMode, boolean isData, R parent, int depth, AABB boundsInParent) {
            // Entries are appended to the tail, so visits run in the order they were scheduled,
            // apart from the reordering against propagations below.
            assert !isBanSchedule();

            final OperationDescriptor<R> od = new OperationDescriptor<R>(op, ref, lockMode, isData, parent, depth, boundsInParent);
            insertBeforePropagates(od);
        }

        // Queues the operation ahead of any trailing propagations of its parent node
        private void insertBeforePropagates(OperationDescriptor<R> od) {
            // Example: queue [A, P(x), P(x)] and an operation whose parent is x gives [A, op,
            // P(x), P(x)]; the scan stops at the first tail entry that is not a propagation from
            // x, so the propagation from x runs after the new work below x.
            ArrayList<PropagateDescriptor<R>> pds = null;
            for (;;) {
                final Object o = queue.peekLast();
                if (o instanceof PropagateDescriptor) {
                    final PropagateDescriptor<R> pd = (PropagateDescriptor<R>) o;
                    if (Objects.equal(pd.child, od.parent)) {
                        if (pds == null)
                            pds = new ArrayList();
                        queue.removeLast();
                        pds.add(pd);
                    } else
                        break;
                } else
                    break;
            }

            queue.add(od);
            if (pds != null) {
                // pds holds the propagations last-first, so walking it backwards restores their
                // original order.
                for (int i = pds.size() - 1; i >= 0; i--)
                    queue.add(pds.get(i));
            }
        }

        private void cont(Operation<R, ?> op, R ref, LockMode lockMode, boolean isData, R parent, int depth, AABB boundsInParent) {
            // Depth and ref are set before the operation runs so that schedule and reschedule
            // called from inside op.run see them.
            this.depth = depth;
            this.ref = ref;
            if (!isData) {
                if (ref == null) {
                    ref = getStore().getRoot();
                    this.ref = ref;
                }
                this.lockMode = lockMode;
                final RNode node = (RNode) getStore().get(ref);
                // X-locked nodes are checked only after the write, below; nodes visited in any
                // other mode are checked before the operation.
                if (lockMode != LockMode.X)
                    verifyNodeInvariants(node, parent, boundsInParent, false);

                this.obj = node;
                op.run(this, node);

                // Uses this.lockMode rather than the argument because finalizeLock may change it
                // during op.run; a node whose ref became null during the run gets no post-write
                // steps.
                if (this.lockMode == LockMode.X && node.getRef() != null /*not deleted*/) {
                    node.postWrite(this);
                    node.beforeUnlockX(this);
                    verifyNodeInvariants(node, parent, boundsInParent, true);
                }
            } else {
                final Data<R, ?> data = (Data<R, ?>) getStore().get(ref);

                this.lockMode = lockMode;
                this.obj = data;

                op.run(this, data);

                if (this.lockMode == LockMode.X) {
                    // Writes to a data element are finished on the node that holds it, found
                    // through data.getNode().
                    final RNode<R, ?> node = (RNode<R, ?>) getStore().get(data.getNode());
                    node.postWrite(this);
                    node.beforeUnlockX(this);
                }
            }
            // Cleared so work that runs between visits sees no stale position.
            this.ref = null;
            this.obj = null;
        }

        <T> boolean climb(R dataRef, ClimbOperation<R, T> op) {
            start();
            // The queue must already be empty here, as start asserts.
            Data<R, T> data = (Data<R, T>) getStore().get(dataRef);
            if (data == null)
                throw new IllegalArgumentException("Element referred to by token is not in the tree");
            // false sends the caller to a fresh descent from the root.
            if (!op.run(this, data))
                return false;

            RNode<R, T> node = (RNode<R, T>) getStore().get(data.getNode());
            try {
                // Each pass records the child for postLockChild and moves one level up while
                // op.climb asks to keep going; at the root a RIGHT_SIBLING flag makes the climb
                // give up with false, otherwise the climb stops there.
                while (op.climb(this, node)) {
                    if (node.getParent() == null) {
                        if (node.isFlag(RNode.RIGHT_SIBLING))
                            return false;
                        else
                            break;
                    }
                    postLockChild(node.getRef(), node.getParent(), true);
                    node = (RNode<R, T>) getStore().get(node.getParent());
                }
            } catch (IKnowWhatImDoing e) {
            }

            this.obj = node;
            this.ref = node.getRef();
            // The operation runs on the node where the climb stopped, followed by the same
            // post-write steps cont applies to X-locked nodes.
            op.run(this, node);
            node.postWrite(this);
            node.beforeUnlockX(this);
            this.obj = null;
            this.ref = null;

            // Drains whatever the operation queued beneath that node before reporting success.
            run();

            return true;
        }

        @Override
        public <T> void schedule(RNode<R, T> node, int index, LockMode lockMode, Operation<R, T> op) {
            assert !isBanSchedule();
            assert node == obj;
            assert Objects.equal(node.getRef(), ref);
            assert node.getChild(this, index) != null;
            assert lockMode != null;
            AABB boundsInParent = null;
            // Expected child bounds are computed only when assertions are on; otherwise null goes
            // into the queued visit.
            if (Debug.isAssertionsEnabled())
                boundsInParent = node.getChildBounds(this, index);
            // The child is queued one level deeper, with the current node as its parent.
            later(op, node.getChild(this, index), lockMode, node.isData(this, index), ref, depth + 1, boundsInParent);
        }

        @Override
        public <T, R2, T2> void scheduleJoin(AABoundedRO<R> obj1, int index1, LockMode lockMode1, AABoundedRO<R2> obj2, int index2, LockMode lockMode2, JoinOperation<R, T, R2, T2> op) {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T> void reschedule(Operation<R, T> op) {
            // Requeues the same node and names it as its own parent, so insertBeforePropagates
            // keeps this node's pending propagations behind the repeat visit; the node's own AABB
            // serves as the expected bounds.
            later(op, ref, lockMode, false, ref, depth, ((RNode) this.obj).getAABB());
        }

        @Override
        public PerformanceMonitor getMonitor() {
            return null;
        }

        @Override
        public <T> void schedulePropagate(RNode<R, T> node) {
            PropagateDescriptor<R> pd = new PropagateDescriptor<R>(node.getRef());
            // Appended directly, without the reordering applied to operations.
            queue.add(pd);
        }

        @Override
        public R propagate(R child) {
            try {
                final R parent = getStore().getParent(child);
                // ref and obj point at the parent while the base class propagates, so anything it
                // schedules is relative to the parent.
                this.ref = parent;
                this.obj = getStore().get(parent);
                super.propagate(child, parent);
                this.ref = null;
                this.obj = null;
                return parent;
            } catch (IKnowWhatImDoing e) {
                // An IKnowWhatImDoing from a propagation is turned into an AssertionError.
                throw new AssertionError();
            }
        }

        /**
         * Locks have no effect in this scheduler: checks and acquisitions report success and
         * releases do nothing.
         */
        @Override
        public boolean amHoldingX(R ref) {
            return true;
        }

        @Override
        public void bifurcate() {
        }

        @Override
        public boolean lockData(R ref, int version, LockMode lockMode) {
            return true;
        }

        @Override
        public void unlockData(R ref, LockMode lockMode) {
        }

        @Override
        public Object dontUnlockData() throws IKnowWhatImDoing {
            // The current visit's element serves as the data descriptor, which
            // getDataFromDescriptor and getParentFromDescriptor read back.
            return (Data<R, ?>) obj;
        }

        @Override
        public <T> Data<R, T> getDataFromDescriptor(Object descriptor) {
            return (Data<R, T>) descriptor;
        }

        @Override
        public R getParentFromDescriptor(Object descriptor) {
            return (R) ((Data) descriptor).getNode();
        }

        @Override
        public void unlockData(Object descriptor) {
        }

        @Override
        public boolean tryLockNodeXSpecial(R ref) {
            return true;
        }

        @Override
        public void unlockNodeXSpecial(R ref) {
        }

        @Override
        public void unlockNodeX(R ref) {
        }

        @Override
        public boolean finalizeLock(LockMode lockMode) {
            // Recording the mode here lets cont run the X-lock post-write steps once the operation
            // settles on X.
            this.lockMode = lockMode;
            return false;
        }

        @Override
        public void upgradeAllNodeLocksToX() {
        }

        @Override
        public int isDataAabbEqual(R dataRef, AABB aabb) {
            // Returns 0 for an equal box and -1 otherwise.
            return aabb.equals(getStore().get(dataRef).getAABB()) ? 0 : -1;
        }

        @Override
        public <T> RNode.Iterator<R, T> nodeIterator(int startIndex) {
            // Reuses a single iterator, so a second call rewinds the instance returned earlier to
            // the current node.
            if (nodeIterator != null)
                nodeIterator.reset((RNode) obj, startIndex);
            else
                nodeIterator = new RNode.Iterator<R, T>(this, (RNode) obj, startIndex);
            return nodeIterator;
        }

        @Override
        public <R2, T2> RNode.Iterator<R2, T2> joinNodeIterator(int startIndex) {
            throw new UnsupportedOperationException();
        }

        private void trace(String str) {
            // Indents by depth, so nothing is indented when depth is -1 or 0.
            for (int i = 0; i < depth; i++)
                System.out.print('\t');
            System.out.println(str);
        }
    }

    /**
     * A pending visit holding everything cont needs to run op on ref later; toString leaves out
     * parent, depth and bounds.
     */
    private static class OperationDescriptor<R> {
        final Operation<R, ?> op;
        final R ref;
        final LockMode lockMode;
        final boolean isData;
        final R parent;
        final int depth;
        final AABB boundsInParent;

        public OperationDescriptor(Operation<R, ?> op, R ref, LockMode lockMode, boolean isData, R parent, int depth, AABB boundsInParent) {
            this.op = op;
            this.ref = ref;
            this.lockMode = lockMode;
            this.isData = isData;
            this.parent = parent;
            this.depth = depth;
            this.boundsInParent = boundsInParent;
        }

        @Override
        public String toString() {
            return "OperationDescriptor{" + "op: " + op + " ref: " + ref + " lockMode: " + lockMode + " isData: " + isData + '}';
        }
    }

    /**
     * Queued by schedulePropagate; run passes child to propagate, which works on the child's
     * parent.
     */
    private static class PropagateDescriptor<R> {
        final R child;

        public PropagateDescriptor(R child) {
            this.child = child;
        }

        @Override
        public String toString() {
            return "PropagateDescriptor{" + "child=" + child + '}';
        }
    }
}
