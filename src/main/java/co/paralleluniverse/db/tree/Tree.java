package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.util.Objects;
import co.paralleluniverse.db.api.Transactional;
import co.paralleluniverse.db.tree.monitoring.DbParamsMonitor;
import co.paralleluniverse.db.tree.monitoring.JMXPerformanceMonitor;
import co.paralleluniverse.db.tree.monitoring.PerformanceMonitor;
import co.paralleluniverse.db.tree.monitoring.StructuralMonitor;

import java.io.PrintStream;
import java.util.Collection;

/**
 * A concurrent tree whose nodes and elements are kept in a {@link DbStore} and whose operations are run by a
 * {@link Scheduler}. Trees may be created with the {@link DbBuilder} class.
 * 
 * @param <R>   the type for the references identifying elements. References need to be serializable.
 * @param <T>   the element type
 */
public abstract class Tree<R, T> {
    private final String name;
    private final DbStore<R, ?> store;
    protected final transient Scheduler<R> scheduler;
    private final PerformanceMonitor perfMonitor;
    private final StructuralMonitor structuralMonitor;
    private final DbParamsMonitor paramsMonitor;
    /**
     * Node width, read from the builder; validateTreeParams requires it to be at least 4.
     */
    public final int M;
    private final int m;

    /**
     * Constructs a tree.
     * 
     * Trees should not be constructed directly. Use the {@link DbBuilder} class instead.
     * 
     * @param name      the tree's name
     * @param store     the backing data store
     * @param scheduler the scheduler that runs the tree's operations
     * @param builder   the builder supplying the node width, m and the monitors
     */
    public Tree(String name, DbStore<R, ?> store, Scheduler<R> scheduler, DbBuilder builder) {
        this.name = name;
        this.store = store;
        this.scheduler = scheduler;
        this.M = builder.getNodeWidth();
        this.m = builder.get_m();
        // The scheduler is told about the tree before createRoot below submits an operation
        // through it.
        this.scheduler.setTree(this);

        this.perfMonitor = builder.getPerfMonitor();
        if (perfMonitor instanceof JMXPerformanceMonitor)
            ((JMXPerformanceMonitor) perfMonitor).setStore(this, scheduler);

        // A root is created only when the store has none, so opening a store that already has a
        // root keeps it.
        if (store.getRoot() == null)
            createRoot(builder);

        // Monitors are built last, after a root is guaranteed to exist.
        this.paramsMonitor = makeDbParamsMonitor(name, builder);
        this.structuralMonitor = makeStructuralMonitor();
    }

    private void createRoot(final DbBuilder builder) {
        scheduler.descend(LockMode.S, new Scheduler.Operation<R, T>() {
            @Override
            public boolean init(Scheduler.Task<R> task) {
                // create new root:
                Node<R, T> rootNode = createNewRoot(builder, task, null);
                // The root is published before its X lock is released; join() blocks the
                // constructor until this is done.
                setRoot(rootNode);
                task.unlockNodeX(rootNode.getRef());
                return false;
            }

            @Override
            public String toString() {
                return "Tree.<init>@" + Objects.systemObjectId(this);
            }
        }).join();
    }

    public void unregisterMBeans() {
        if (perfMonitor instanceof JMXPerformanceMonitor)
            ((JMXPerformanceMonitor) perfMonitor).unregisterMBean();
        if (structuralMonitor instanceof JMXStructuralMonitor)
            ((JMXStructuralMonitor) structuralMonitor).unregisterMBean();
        paramsMonitor.unregisterMBean();
        scheduler.unregisterMBeans();
    }

    protected StructuralMonitor makeStructuralMonitor() {
        return new JMXStructuralMonitor(this);
    }

    protected DbParamsMonitor makeDbParamsMonitor(String name, DbBuilder builder) {
        return new DbParamsMonitor("PUDB", name, builder, this);
    }

    public String getName() {
        return name;
    }

    public int M() {
        return M;
    }

    public int m() {
        return m;
    }

    protected void validateTreeParams() {
        // Valid ranges are M >= 4 and 0 <= m < M; for example, M = 4 allows m from 0 to 3.
        if (M <= 3)
            throw new IllegalArgumentException("M must be larger than 3");

        if (m < 0 || m >= M)
            throw new IllegalArgumentException("m must be between 0 and M");
    }

    /**
     * Returns this tree's performance monitor
     * 
     * @return this tree's performance monitor
     */
    public PerformanceMonitor getPerfMonitor() {
        return perfMonitor;
    }

    /**
     * Returns the task scheduler this tree uses.
     * 
     * @return this tree's scheduler.
     */
    public Scheduler<R> getScheduler() {
        return scheduler;
    }

    public int getQueueLength() {
        return scheduler.getQueueLength();
    }

    public Collection<Object> createCollection() {
        return scheduler.createCollection();
    }

    protected abstract R getDataRef(DbToken token);

    protected abstract Node<R, T> createNewRoot(DbBuilder builder, Scheduler.Task<R> task, Node<R, T> oldRoot);

    /**
     * The old root is full.
     * Create a new root, make the old root its child and let the old root overflow into it.
     *
     * @param task  the current task
     * @param root  the old root
     */
    public void heightenTree(Scheduler.Task<R> task, Node<R, T> root) {
        // create new root:
        Node<R, T> newRoot = createNewRoot(null, task, root);
        task.record(1, "Tree", "heightenTree", "new root: %s", newRoot.getRef());

        // put stuff in it:
        newRoot.insert(task, root);
        // The old root must now be child 0 of the new root, which propagateOverflow below relies
        // on.
        assert newRoot.getChild1(0).equals(root.getRef());

        // split old root
        assert task.amHoldingX(root.getRef());
        // The old root is split into the new root while still X-held by this task.
        root.propagateOverflow(task, newRoot, 0, true);

        newRoot.postWrite(task);
        newRoot.beforeUnlockX(task);

        // set tree stuff:
        setRoot(newRoot);

        // cleanup:
        task.record(1, "Tree", "heightenTree", "Created and set new root: %s", newRoot.getRef());
        task.unlockNodeX(newRoot.getRef());
    }

    /**
     * If the root has just one child node, that child 
     * becomes the new root and the old root is removed from the store.
     * The new root's level is set to 0 if it is a leaf. <p>
     *
     * @param task  the current task
     * @param root  the current root
     * @return {@code true} if the tree was shortened
     */
    public boolean shortenTree(Scheduler.Task<R> task, Node<R, T> root) {
        task.record(1, "Tree", "shortenTree", "root: %s", root.getRef());
        R newRoot = null;
        boolean alreadyHoldingNewRoot = false;
        // Shortening applies only to a non-leaf root whose single child is a node, not data.
        if (root.getNumChildren(task) == 1 && root.getLevel() > 0 && !root.isData1(0)) {
            while (true) {
                newRoot = root.getChild1(0);
                alreadyHoldingNewRoot = task.amHoldingX(newRoot);
                // The lock attempt does not block. If it fails, shortening is abandoned and false
                // is returned.
                if (!alreadyHoldingNewRoot && !task.tryLockNodeXSpecial(newRoot)) {
                    task.record(1, "Tree", "shortenTree", "Aborting shorten tree on root %s because we failed to lock child %s", root.getRef(), newRoot);
                    return false;
                }
                root.postLockChild(task, newRoot, true);
                root.condenseChildren(task); // this can cause the root to become empty

                // condenseChildren can change or remove the root's children, so the conditions are
                // checked again.
                if (root.getNumChildren(task) != 1 || root.getLevel() <= 0 || root.isData1(0))
                    break;
                // The child is promoted only if it is still the same sole child that was locked
                // above.
                if (root.getChild1(0) == newRoot) {
                    Node<R, T> newRootNode = (Node<R, T>) task.get(newRoot);
                    newRootNode.setParent(task, null);
                    newRootNode.postWrite(task);
                    newRootNode.beforeUnlockX(task);
                    // A promoted child with no children, or only data, is a leaf and gets level 0.
                    if (newRootNode.getNumChildren(task) == 0 || newRootNode.isDataOnly(task))
                        newRootNode.setLevel(0); // Zero level since new root is a leaf.

                    if (!alreadyHoldingNewRoot)
                        task.unlockNodeXSpecial(newRoot);
                    // The child is unlocked before it is set as root, and the old root is removed
                    // from the store only after setRoot.
                    setRoot(newRoot);
                    task.removeFromStore(root.getRef());
                    task.record(1, "Tree", "shortenTree", "Set new root: %s", newRoot);
                    return true;
                }
                // The sole child has changed: release this one and retry with the new one.
                if (!alreadyHoldingNewRoot)
                    task.unlockNodeXSpecial(newRoot);
            }
            if (!alreadyHoldingNewRoot)
                task.unlockNodeXSpecial(newRoot);

            // The only child was deleted during condensing, so the old root becomes an empty leaf.
            if (root.getNumChildren(task) == 0) {
                assert task.get(newRoot) == null;
                task.record(1, "Tree", "shortenTree", "child %s has been deleted. Setting old root's level to 0 (%s)", newRoot, root.getRef());
                root.setLevel(0); // the only child has been deleted; the old root becomes a leaf
            }
            task.record(1, "Tree", "shortenTree", "Aborting shorten tree on account of child %s propagating into the old root %s", newRoot, root.getRef());
            return false;
        }
        return false;
    }

    protected void setRoot(Node<R, T> root) {
        setRoot(root.getRef());
    }

    protected void setRoot(R ref) {
        store.setRoot(ref);
    }

    protected void visitElement(R ref, LockMode lockMode, final ElementVisitor<T> visitor) {
        // Only S and X are allowed; X gives the visitor the element for writing. A null ref visits
        // a null element.
        assert lockMode == LockMode.S || lockMode == LockMode.X;
        if (ref == null) {
            visitor.visit(null);
            return;
        }
        getStore().visitData(ref, lockMode, new DbStore.DataVisitor<R, T>() {
            @Override
            public void visit(Data<R, T> data) {
                final T elem = lockMode == LockMode.X ? data.getForWrite(getStore()) : data.getForRead(getStore());
                try {
                    visitor.visit(elem);
                } finally {
                    // The element is released even if the visitor throws.
                    data.accessDone(elem);
                }
            }
        });
    }

    /**
     * Returns the store where tree nodes and elements are stored.
     * 
     * @return the backing {@link DbStore store}
     */
    public DbStore<R, ?> getStore() {
        return store;
    }

    /**
     * Creates a new {@link Node} that will eventually be part of this tree. 
     * 
     * @param task the current task
     * @return the new node
     */
    public abstract Node<R, T> createNode(Scheduler.Task<R> task);

    /**
     * Creates a new {@link Data} that will eventually be part of this tree. 
     * 
     * @param task the current task
     * @param elem the element
     * @return the new data
     */
    public abstract Data<R, T> createData(Scheduler.Task<R> task, T elem);

    /**
     * Creates a new {@link Data} that will eventually be part of this tree. 
     * 
     * @param task the current task
     * @param elem the transactional element
     * @return the new data
     */
    public abstract Data<R, T> createData(Scheduler.Task<R> task, Transactional<? extends T> elem);

    protected boolean shouldntResetOnPropagation(Object op) {
        return false;
    }

    protected boolean undoOps(Scheduler.Task<R> task, Object op, Collection<Scheduler.Operation<R, T>> opsToUndo) {
        throw new UnsupportedOperationException();
    }

    protected abstract Scheduler.Operation<R, T> combineOps(Object arg);

    public void verifyNotInTransaction() {
        scheduler.verifyNotInTransaction();
    }

    protected Scheduler.Job<R> descend(LockMode lockMode, Scheduler.Operation<R, T> op) {
        return descend(lockMode, false, op);
    }

    protected Scheduler.Job<R> descend(LockMode lockMode, boolean keepTransactionOpen, Scheduler.Operation<R, T> op) {
        return scheduler.descend(lockMode, keepTransactionOpen, op);
    }

    protected Scheduler.Job<R> climb(R dataRef, LockMode lockMode, Scheduler.ClimbOperation<R, T> climbOp) {
        return scheduler.climb(dataRef, climbOp, lockMode);
    }

    protected Scheduler.Job<R> visitElement(R dataRef, LockMode lockMode, Scheduler.Operation<R, T> op) {
        return scheduler.visitElement(dataRef, op, lockMode);
    }

    protected <R2, T2> Scheduler.Job<R> descendJoin(Scheduler<R2> otherSched, LockMode lockMode, Scheduler.JoinOperation<R, T, R2, T2> op) {
        return scheduler.descendJoin(otherSched, lockMode, op);
    }

    public Scheduler.Job<R> visitTree(final TreeVisitor<T> visitor) {
        return descend(LockMode.S, new VisitAll<R, T>(Visit.MODE_READONLY) {
            @Override
            public void run(Scheduler.Task<R> task, Node<R, T> node) {
                visitor.visitNode(node.getInfoForVerification(task), node.getLevel());
                for (Node.Iterator<R, T> it = task.nodeIterator(); it.hasNext();) {
                    it.next();
                    visitor.visitChild(it.node().getChildInfoForVerification1(it.child()), node.getLevel());
                }
                super.run(task, node);
            }

            @Override
            protected void visitData(Scheduler.Task<R> task, Data<R, T> data) {
                // For data children, createArgForChild passes the parent node's level, so an
                // element is reported one level below it. For example, elements under a level-0
                // leaf are reported at level -1.
                int level = ((Integer) getArg()) - 1;
                T elem = data.getForRead(task.getStore());
                try {
                    visitor.visitElement(data.getInfoForVerification(task), level, elem);
                } finally {
                    data.accessDone(elem);
                }
            }

            @Override
            protected Object createArgForChild(Scheduler.Task<R> task, Node<R, T> node, int child) {
                if (node.isData(task, child))
                    return node.getLevel();
                else
                    return super.createArgForChild(task, node, child);
            }
        });
    }

    /**
     * Pretty print this tree's structure.
     * Useful for debugging. 
     * 
     * @param out the stream to print to
     */
    public void prettyPrint(PrintStream out) {
        PrettyPrint prettyPrint = new PrettyPrint();
        // join() makes printing wait until the whole traversal has finished.
        scheduler.descend(LockMode.S, prettyPrint).join();
        prettyPrint.print(out);
    }
}
