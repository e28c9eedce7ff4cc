/*
 * Holds the tree's nodes and data elements behind references of type R, and offers per-transaction
 * locking, versioning and parent links on them. Concrete stores supply allocation, lookup and
 * locks, which the shared code here wraps: createNode and createData allocate an object and then
 * register its reference, readData retries an unlocked read against the element's version, and
 * visitData brackets a visit with lock and unlock. A static element counter, shared by all stores,
 * caps how many data elements may be live at once. makeScheduler picks the scheduler that the
 * builder's executor needs.
 */
package co.paralleluniverse.db.tree;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An abstract store that keeps and manages the trees nodes and the actual data.
 *
 * @param <R> The type of references to nodes of this tree
 * @param <Txn> The type of transactions used by this store
 */
public abstract class DbStore<R, Txn> {
    /**
     * Each thread has at most one current transaction; see setCurrentTransaction.
     */
    private final ThreadLocal<Txn> currentTransaction = new ThreadLocal<Txn>();
    /**
     * Null when Init.getMaxElements() is zero or less, which turns the cap off; otherwise it
     * counts down from the maximum.
     */
    private static final AtomicInteger remainingElements = Init.getMaxElements() > 0 ? new AtomicInteger(Init.getMaxElements()) : null;

    public abstract String getName();

    public abstract void setName(String name);

    public abstract Txn newTransaction(Object job);

    public abstract void closeTransaction(Txn txn);

    public abstract AbstractReferencedObject<R> get(R ref, Txn txn);

    public abstract long lock(R ref, LockMode mode, Txn txn);

    public abstract long lock(R ref, int expectedVersionParity, LockMode mode, Txn txn);

    public abstract R lockParentIfNoCollision(AbstractReferencedObject<R> node, LockMode mode, Txn txn);

    public abstract boolean tryLock(R ref, LockMode mode, Txn txn);

    public abstract void unlock(R ref, LockMode mode, Txn txn);

    public abstract void downgrade(R ref, Txn txn);

    /**
     * Stores that don't override this cannot serve readData.
     */
    public int getVersion(R ref, Txn txn) {
        throw new UnsupportedOperationException();
    }

    public int getVersionLocked(R ref, Txn txn) {
        throw new UnsupportedOperationException();
    }

    public abstract boolean amHoldingX(R ref, Txn txn);

    public abstract void setParent(R ref, R parent);

    public abstract boolean casParent(R ref, R oldParent, R newParent);

    public abstract R getParent(R ref) throws IKnowWhatImDoing;

    public void remove(R ref, Txn txn) {
        remove(ref, get(ref, txn));
    }

    public abstract R getRoot();

    public abstract void setRoot(R ref);

    protected abstract R allocateReference(boolean isData, AbstractReferencedObject<R> obj);

    public <T> Node<R, T> createNode() {
        final Node<R, T> n = allocateNode();
        allocateReference(false, n);
        return n;
    }

    public <T> Data<R, T> createData(Object data) {
        // Decrements before allocating: with a maximum of 2, the third call takes the counter to
        // -1 and throws.
        if (remainingElements != null && remainingElements.decrementAndGet() < 0)
            throw new CapacityExceededException("Element limit reached.");
        final Data<R, T> n = allocateData(data);
        allocateReference(true, n);
        return n;
    }

    protected void remove(R ref, AbstractReferencedObject<R> node) {
        // Gives a slot back to the element counter only for non-null data references; nodes are
        // never counted.
        if (remainingElements != null && ref != null && isData(ref))
            remainingElements.incrementAndGet();
    }

    public void setCurrentTransaction(Txn transaction) {
        // Either installs a transaction where none is set or clears one that is set; replacing one
        // with another, or clearing twice, fails the assertion when assertions are enabled.
        assert (transaction == null) ^ (currentTransaction.get() == null);
        currentTransaction.set(transaction);
    }

    public Txn getCurrentTransaction() {
        return currentTransaction.get();
    }

    public void readData(R dataRef, DataVisitor visitor) {
        final Txn txn = newTransaction(null);
        try {
            // retry until the data is read without a concurrent version change
            while (true) {
                final long version = getVersion(dataRef, txn);
                // A negative version is never visited; the loop spins until it reads a
                // non-negative one.
                if (version < 0)
                    continue;
                try {
                    final Data data = (Data) get(dataRef, txn);
                    visitor.visit(data);
                    // The visit counts only if the version is unchanged afterwards; otherwise the
                    // visitor is called again on a fresh read.
                    if (getVersion(dataRef, txn) == version)
                        return;
                } catch (final Exception e) {
                    // An exception during an unlocked read is taken as a concurrent change, and
                    // the read is retried; with the version unchanged it is the read's own
                    // failure, and is thrown.
                    if (getVersion(dataRef, txn) == version)
                        throw e;
                    continue;
                }
            }
        } finally {
            closeTransaction(txn);
        }
    }

    public void visitData(R dataRef, LockMode mode, DataVisitor visitor) {
        final Txn txn = newTransaction(null);
        // Locked before the try, so the finally block only unlocks a lock that is held, and does
        // so even if the visitor throws.
        lock(dataRef, mode, txn);
        try {
            visitor.visit((Data) get(dataRef, txn));
        } finally {
            unlock(dataRef, mode, txn);
            closeTransaction(txn);
        }
    }

    public boolean needToLockSiblings() {
        return true;
    }

    public boolean optimisticLockingPossible() {
        return false;
    }

    public abstract <T> Node<R, T> allocateNode();

    public abstract <T> Data<R, T> allocateData(Object data);

    protected boolean isData(AbstractReferencedObject x) {
        return x instanceof Data;
    }

    public abstract boolean isData(R ref);

    protected void nullifyRef(AbstractReferencedObject<R> x) {
        x.setRef(null);
    }

    protected static <R> void setParent1(AbstractReferencedObject x, R parent) {
        if (x instanceof Data)
            ((Data) x).setNode(parent);
        else
            ((Node) x).setParent(parent);
    }

    /**
     * Only Data parents are swapped atomically; a node's parent is overwritten and true is
     * returned whatever oldParent was.
     */
    protected static <R> boolean casParent1(AbstractReferencedObject x, R oldParent, R newParent) {
        if (x instanceof Data)
            return ((Data) x).casNode(oldParent, newParent);
        else
            ((Node) x).setParent(newParent);
        return true;
    }

    protected static <R> R getParent1(AbstractReferencedObject x) throws IKnowWhatImDoing {
        // A null object, or one whose ref was cleared by nullifyRef, has no parent.
        if (x == null || x.getRef() == null)
            return null;
        return x instanceof Data ? (R) ((Data) x).getNode() : (R) ((Node) x).getParent();
    }

    protected ConcurrentScheduler<R, Txn> makeScheduler(DbBuilder builder) {
        // Uses ForkJoinScheduler when the builder's executor is a ForkJoinPool, and
        // ThreadBoundScheduler otherwise.
        if (builder.isParallel())
            return new ForkJoinScheduler<>(this, builder);
        else
            return new ThreadBoundScheduler<>(this, builder);
    }

    /**
     * The token must be a DbToken1, or the cast throws ClassCastException.
     */
    protected static <R> R getDataRef(DbToken tok) {
        return ((DbToken1<R, ?>) tok).getDataRef();
    }

    public interface DataVisitor<R, T> {
        void visit(Data<R, T> data);
    }
}
