package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.api.Transactional;
import co.paralleluniverse.db.tree.ConcurrentScheduler;
import co.paralleluniverse.db.tree.DBaseImpl;
import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.db.tree.DbBuilder;
import co.paralleluniverse.db.tree.DbStore;
import co.paralleluniverse.db.tree.DbToken;
import co.paralleluniverse.db.tree.ElementVisitor;
import co.paralleluniverse.db.tree.FailureListener;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.RefFuture;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Tree;
import co.paralleluniverse.db.tree.UserException;
import co.paralleluniverse.db.tree.Visit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The R-tree behind SpaceBase. Each call makes an operation (Insert, Delete, Update, a SpatialVisit,
 * a Join or a Composite) and runs it as a job of the tree's scheduler. Calls made while a job runs
 * on the same thread become child jobs of it. The changes that updaters queue during a job run when
 * the job ends, as one Composite.
 *
 * @param <T> the element type
 * @param <R> the reference type (the reverse of Tree's order)
 */
public class RTree<T, R> extends Tree<R, T> {
    private final int dims;
    private final boolean climb;

    public RTree(String name, DbStore<R, ?> store, Scheduler<R> scheduler, AbstractSpaceBaseBuilder builder) {
        super(name, store, scheduler, builder);
        this.dims = builder.getDimensions();
        this.climb = builder.isClimb();
    }

    public int getDimensions() {
        return dims;
    }

    // <editor-fold defaultstate="collapsed" desc="Tree">
    @Override
    protected R getDataRef(DbToken token) {
        return ((SpatialToken1<R, T>) token).getDataRef();
    }

    /**
     * Runs inside Tree's constructor for a new tree, when the dimensions are only in the builder.
     * A root made by heightenTree (builder null) starts with the old root's bounds, one level up.
     */
    @Override
    protected Node<R, T> createNewRoot(DbBuilder builder, Scheduler.Task<R> task, Node<R, T> oldRoot) {
        final RNode<R, T> root = (RNode<R, T>) task.<T>createNode();
        if (oldRoot == null)
            root.init(AABB.create(((AbstractSpaceBaseBuilder) builder).getDimensions()), 0);
        else
            root.init(((RNode<R, T>) oldRoot).getAABB(), oldRoot.getLevel() + 1);
        return root;
    }

    @Override
    public Node<R, T> createNode(Scheduler.Task<R> task) {
        return task.getStore().createNode();
    }

    @Override
    public Data<R, T> createData(Scheduler.Task<R> task, T elem) {
        return task.getStore().createData(elem);
    }

    @Override
    public Data<R, T> createData(Scheduler.Task<R> task, Transactional<? extends T> elem) {
        return task.getStore().createData(elem);
    }

    /**
     * The scheduler passes either one op or a list of the ops scheduled on the same child.
     */
    @Override
    protected Scheduler.Operation<R, T> combineOps(Object arg) {
        return arg instanceof List ? new Composite<>(dims, (List<Scheduler.Operation<R, T>>) arg) : (Scheduler.Operation<R, T>) arg;
    }

    /**
     * No operation of this tree has to be taken back when a descent is retried.
     */
    @Override
    protected boolean undoOps(Scheduler.Task<R> task, Object op, Collection<Scheduler.Operation<R, T>> opsToUndo) {
        return false;
    }

    /**
     * With the builder's climb option, a single Update (RTree.update, or the one change of a
     * set-visitor query) climbs from its element instead.
     */
    @Override
    protected Scheduler.Job<R> descend(LockMode lockMode, Scheduler.Operation<R, T> op) {
        if (climb && op instanceof Update)
            return climb(((Update<R, T>) op).getDataRef(), LockMode.X, new UpdateClimb<>((Update<R, T>) op));
        return super.descend(lockMode, op);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Whole tree">
    public Scheduler.Job<R> size(final AtomicInteger result) {
        return descend(LockMode.S, new SpatialVisit<R, T>(SpatialQueries.ALL_QUERY, Visit.MODE_READONLY) {
            @Override
            protected void visitData(Scheduler.Task<R> task, RData<R, T> data) {
                result.incrementAndGet();
            }
        });
    }

    /**
     * The root is the only node run, and its level is the height.
     */
    public Scheduler.Job<R> height(final AtomicInteger result) {
        return descend(LockMode.S, new Scheduler.Operation<R, T>() {
            @Override
            public void run(Scheduler.Task<R> task, Node<R, T> root) {
                result.set(root.getLevel());
            }
        });
    }

    public Scheduler.Job<R> totalBounds(final AABB result) {
        return descend(LockMode.S, new Scheduler.Operation<R, T>() {
            @Override
            public void run(Scheduler.Task<R> task, Node<R, T> root) {
                result.copy(((RNode<R, T>) root).getAABB());
            }
        });
    }

    /**
     * Removes every element, the way Delete removes one.
     */
    public Scheduler.Job<R> clear() {
        return descend(Visit.getRootLockMode(Visit.MODE_EXCLUSIVE), new SpatialVisit<R, T>(SpatialQueries.ALL_QUERY, Visit.MODE_EXCLUSIVE) {
            @Override
            protected boolean preCont(Scheduler.Task<R> task, RNode<R, T> node, int child, LockMode lockMode) {
                if (!node.isData(task, child))
                    return true;
                final R dataRef = node.getChild(task, child);
                node.delete(task, child, dataRef);
                task.removeUnlockedDataFromStore(dataRef);
                return false;
            }
        });
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Single elements">
    public AABB getBounds(SpatialToken token) {
        final ElementAndBounds<T> eb = read(token, false);
        return eb != null ? eb.getBounds() : null;
    }

    public ElementAndBounds<T> getElement(SpatialToken token) {
        return read(token, true);
    }

    public boolean contains(SpatialToken token) {
        return read(token, false) != null;
    }

    /**
     * Reads without locking (DbStore.readData retries until no writer interfered); null when the
     * element does not exist. An element the job running on this thread holds X is read directly,
     * as readData would wait for that job.
     */
    private ElementAndBounds<T> read(SpatialToken token, final boolean element) {
        final R dataRef = getDataRef(token);
        if (dataRef == null)
            return null;
        final AtomicReference<ElementAndBounds<T>> res = new AtomicReference<>();
        final DbStore.DataVisitor<R, T> visitor = new DbStore.DataVisitor<R, T>() {
            @Override
            public void visit(Data<R, T> data) {
                if (data == null) {
                    res.set(null);
                    return;
                }
                final T elem = element ? data.getForRead(getStore()) : null;
                try {
                    res.set(new ElementAndBounds<>(elem, AABB.dup(((RData<R, T>) data).getAABB())));
                } finally {
                    data.accessDone(elem);
                }
            }
        };
        if (((ConcurrentScheduler<R, ?>) scheduler).isHeldXByCurrentTransaction(dataRef))
            visitor.visit((Data<R, T>) getStore().get(dataRef, null));
        else
            getStore().readData(dataRef, visitor);
        return res.get();
    }

    public Scheduler.Job<R> readElement(SpatialToken token, ElementVisitor<T> visitor) {
        return element(token, LockMode.S, visitor);
    }

    public Scheduler.Job<R> writeElement(SpatialToken token, ElementVisitor<T> visitor) {
        return element(token, LockMode.X, visitor);
    }

    private Scheduler.Job<R> element(SpatialToken token, final LockMode lockMode, final ElementVisitor<T> visitor) {
        final R dataRef = getDataRef(token);
        if (dataRef == null)
            return null;
        return visitElement(dataRef, lockMode, new Scheduler.Operation<R, T>() {
            @Override
            public void run(Scheduler.Task<R> task, Data<R, T> data) {
                final T elem = lockMode == LockMode.X ? data.getForWrite(task.getStore()) : data.getForRead(task.getStore());
                try {
                    visitor.visit(elem);
                } catch (Throwable t) {
                    throw new UserException(t);
                } finally {
                    data.accessDone(elem);
                }
            }
        });
    }

    /**
     * The token is a future of the visit's job until the job is done; then, as with Insert.done,
     * it holds the reference, so that using it inside a transaction waits for nothing.
     */
    public SpatialToken find(T elem, AABB aabb) {
        final AtomicReference<R> found = new AtomicReference<>();
        final AtomicReference<SpatialToken1<R, T>> token = new AtomicReference<>();
        final SpatialVisit<R, T> visit = new SpatialVisit<R, T>(SpatialQueries.equals(elem, aabb), Visit.MODE_READONLY) {
            @Override
            protected void visitData(Scheduler.Task<R> task, RData<R, T> data) {
                found.set(data.getRef());
            }

            @Override
            public Object getResult(Scheduler.Task<R> task) {
                return found.get();
            }

            @Override
            public void done(Scheduler.Task<R> task) {
                super.done(task);
                token.get().setDataRef(found.get());
            }
        };
        final Scheduler.Job<R> job = scheduler.createDescendJob(LockMode.S, false, visit);
        token.set(new SpatialToken1<R, T>(new JobRefFuture<>(job, visit)));
        scheduler.runOrAppenJob(job);
        return token.get();
    }

    public SpatialToken insert(T elem, AABB aabb) {
        return insert1(elem, aabb);
    }

    public SpatialToken insert(Transactional<? extends T> elem, AABB aabb) {
        return insert1(elem, aabb);
    }

    /**
     * Insert.done fills only a token set before the job runs, so the job is created, the token set,
     * and only then is the job started.
     */
    private SpatialToken insert1(Object elem, AABB aabb) {
        getPerfMonitor().addInsert();
        final Insert<R, T> insert = new Insert<>(elem, aabb);
        final Scheduler.Job<R> job = scheduler.createDescendJob(LockMode.P, false, insert);
        final SpatialToken1<R, T> token = new SpatialToken1<>(new JobRefFuture<>(job, insert));
        insert.setToken(token);
        scheduler.runOrAppenJob(job);
        return token;
    }

    public Scheduler.Job<R> delete(SpatialToken token) {
        final AABB bounds = getBounds(token);
        if (bounds == null)
            return null;
        getPerfMonitor().addDelete();
        return descend(Visit.getRootLockMode(Visit.MODE_EXCLUSIVE), new Delete<R, T>(getDataRef(token), bounds));
    }

    public Scheduler.Job<R> update(SpatialToken token, AABB newAABB) {
        final AABB bounds = getBounds(token);
        if (bounds == null)
            return null;
        getPerfMonitor().addUpdate(false);
        return descend(LockMode.P, new Update<R, T>(getDataRef(token), bounds, newAABB));
    }

    public Scheduler.Job<R> update(SpatialToken token, final SpatialModifyingVisitor<? super T> visitor) {
        final R dataRef = getDataRef(token);
        if (dataRef == null)
            return null;
        final Collection<Object> ops = createCollection();
        return visitElement(dataRef, LockMode.X, new Scheduler.Operation<R, T>() {
            @Override
            public void run(Scheduler.Task<R> task, Data<R, T> data) {
                visit(task, ops, (RData<R, T>) data, visitor);
            }

            @Override
            public void done(Scheduler.Task<R> task) {
                visitorDone(visitor);
                applyOps(task, false, ops);
            }
        });
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Queries">
    public Scheduler.Job<R> query(SpatialQuery<? super T> query, final SpatialVisitor<? super T> visitor) {
        monitorQuery(query);
        final AtomicInteger results = new AtomicInteger(); // shared by the visit's clones
        return descend(LockMode.S, new SpatialVisit<R, T>(query, Visit.MODE_READONLY) {
            @Override
            protected void visitData(Scheduler.Task<R> task, RData<R, T> data) {
                results.incrementAndGet();
                final T elem = data.getForRead(task.getStore());
                try {
                    visitor.visit(elem, new SpatialToken1<R, T>(data.getRef()));
                } catch (Throwable t) {
                    throw new UserException(t);
                } finally {
                    data.accessDone(elem);
                }
            }

            @Override
            public void done(Scheduler.Task<R> task) {
                getPerfMonitor().addQueryResults(results.get());
                try {
                    visitor.done();
                } catch (Throwable t) {
                    throw new UserException(t);
                }
                super.done(task);
            }
        });
    }

    public Scheduler.Job<R> query(SpatialQuery<? super T> query, SpatialSetVisitor<? super T> visitor) {
        return query(query, visitor, null);
    }

    /**
     * The matching elements stay locked (S) until the visitor has seen them all.
     */
    public Scheduler.Job<R> query(SpatialQuery<? super T> query, final SpatialSetVisitor<? super T> visitor, final FailureListener listener) {
        monitorQuery(query);
        return descend(LockMode.S, new SpatialVisit<R, T>(query, Visit.MODE_READONLY, true, true) {
            @Override
            public void done(Scheduler.Task<R> task) {
                try {
                    final Collection<Data> res = getDataCollection(task);
                    getPerfMonitor().addQueryResults(res.size());
                    final List<T> elems = new ArrayList<>(res.size());
                    for (Data d : res)
                        elems.add(((Data<R, T>) d).getForRead(task.getStore()));
                    try {
                        ((SpatialSetVisitor<T>) visitor).visit(collectionAsUnmodifiableSet(elems), Collections.<ElementUpdater<T>>emptySet());
                    } catch (Throwable t) {
                        throw new UserException(t);
                    } finally {
                        int i = 0;
                        for (Data d : res)
                            d.accessDone(elems.get(i++));
                    }
                } finally {
                    super.done(task);
                }
            }

            @Override
            public void doneExceptionally(Scheduler.Task<R> task, Throwable t) {
                super.doneExceptionally(task, t);
                if (listener != null && t != null)
                    listener.failed(t);
            }
        });
    }

    public Scheduler.Job<R> queryForUpdate(SpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) {
        return queryForUpdate(query, false, visitor);
    }

    /**
     * Atomic: the changes are made before the nodes the query locked are released.
     */
    public Scheduler.Job<R> queryForUpdate(SpatialQuery<? super T> query, boolean atomic, SpatialModifyingVisitor<? super T> visitor) {
        return modify(query, atomic ? Visit.MODE_SERIALIZABLE : Visit.MODE_FOR_UPDATE, atomic, visitor);
    }

    public Scheduler.Job<R> queryForUpdate(SpatialQuery<? super T> queryForRead, SpatialQuery<? super T> queryForUpdate, boolean atomic, SpatialSetVisitor<? super T> visitor) {
        return queryForUpdate(queryForRead, queryForUpdate, atomic, visitor, null);
    }

    /**
     * A collecting visit; the serializable mode is the one that both collects and locks the data X.
     */
    public Scheduler.Job<R> queryForUpdate(SpatialQuery<? super T> queryForRead, SpatialQuery<? super T> queryForUpdate, boolean atomic, SpatialSetVisitor<? super T> visitor, FailureListener listener) {
        monitorQuery(queryForRead);
        return descend(Visit.getRootLockMode(Visit.MODE_SERIALIZABLE), atomic,
                new QueryForUpdateVisit(this, queryForRead, Visit.MODE_SERIALIZABLE, true, visitor, atomic, queryForUpdate, listener));
    }

    public Scheduler.Job<R> join(SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) {
        return join(this, SpatialQueries.ALL_QUERY, query, visitor);
    }

    public Scheduler.Job<R> join(SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) {
        return join(this, region, query, visitor);
    }

    public <T2, R2> Scheduler.Job<R> join(RTree<T2, R2> other, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) {
        return join(other, SpatialQueries.ALL_QUERY, query, visitor);
    }

    public <T2, R2> Scheduler.Job<R> join(RTree<T2, R2> other, SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T2> query, final SpatialJoinVisitor<? super T, ? super T2> visitor) {
        getPerfMonitor().addJoin();
        return descendJoin(other.getScheduler(), LockMode.S, new Join<R, T, R2, T2>(region, query) {
            @Override
            protected void visitData(Scheduler.Task<R> task, RData<R, T> data1, RData<R2, T2> data2) {
                final T elem1 = data1.getForRead(task.getStore());
                final T2 elem2 = data2.getForRead(task.<R2>getOtherStore());
                try {
                    visitor.visit(elem1, new SpatialToken1<R, T>(data1.getRef()), elem2, new SpatialToken1<R2, T2>(data2.getRef()));
                } catch (Throwable t) {
                    throw new UserException(t);
                } finally {
                    data1.accessDone(elem1);
                    data2.accessDone(elem2);
                }
            }
        });
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Transactions">
    /**
     * The transaction body runs inside the job; its inserts, updates and deletes then run as one
     * serialized Composite, a job appended to this one. init goes on to the root, where the body's
     * exception, if any, is thrown, so that the job ends after init, once the store's transaction
     * is cleared (the jobs appended to it then run).
     */
    public Scheduler.Job<R> transaction(final SpatialTransaction<? super T> transaction) {
        final List<Scheduler.Operation<R, T>> ops = new ArrayList<>();
        return descend(LockMode.P, new Scheduler.Operation<R, T>() {
            private Throwable failure;

            @Override
            public boolean init(Scheduler.Task<R> task) {
                try {
                    ((SpatialTransaction<T>) transaction).run(new TransactionUpdater(task.getJob(), ops));
                } catch (Throwable t) {
                    failure = t;
                }
                return true;
            }

            @Override
            public void run(Scheduler.Task<R> task, Node<R, T> root) {
                if (failure != null)
                    throw new UserException(failure);
            }

            @Override
            public void done(Scheduler.Task<R> task) {
                if (!ops.isEmpty())
                    descend(LockMode.P, new Composite<>(true, dims, ops));
            }
        });
    }

    public Scheduler.Job<R> transaction(BoundedSpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) {
        return modify(query, Visit.MODE_EXCLUSIVE, true, visitor);
    }

    public Scheduler.Job<R> transaction(BoundedSpatialQuery<? super T> query, SpatialSetVisitor<? super T> visitor) {
        return transaction(query, visitor, null);
    }

    public Scheduler.Job<R> transaction(BoundedSpatialQuery<? super T> query, SpatialSetVisitor<? super T> visitor, FailureListener listener) {
        monitorQuery(query);
        return descend(Visit.getRootLockMode(Visit.MODE_EXCLUSIVE), true,
                new QueryForUpdateVisit(this, query, Visit.MODE_EXCLUSIVE, true, visitor, true, query, listener));
    }

    /**
     * A visit that hands each matching element to the visitor through an updater. Serializable
     * visits keep the node where they bifurcated locked and descend again from it with the changes;
     * the others run the changes as a job appended to this one.
     */
    private Scheduler.Job<R> modify(SpatialQuery<? super T> query, byte mode, final boolean serializable, final SpatialModifyingVisitor<? super T> visitor) {
        monitorQuery(query);
        final Collection<Object> ops = createCollection();
        final AtomicInteger results = new AtomicInteger(); // shared by the visit's clones
        return descend(Visit.getRootLockMode(mode), serializable, new SpatialVisit<R, T>(query, mode) {
            @Override
            protected void visitData(Scheduler.Task<R> task, RData<R, T> data) {
                results.incrementAndGet();
                visit(task, ops, data, visitor);
            }

            @Override
            public void done(Scheduler.Task<R> task) {
                getPerfMonitor().addQueryResults(results.get());
                visitorDone(visitor);
                applyOps(task, serializable, ops);
                super.done(task);
            }
        });
    }

    private void visit(Scheduler.Task<R> task, Collection<Object> ops, RData<R, T> data, SpatialModifyingVisitor<? super T> visitor) {
        final ElementUpdater<T> updater = updater(task, this, ops, data, null, null);
        try {
            ((SpatialModifyingVisitor<T>) visitor).visit(updater);
        } catch (Throwable t) {
            throw new UserException(t);
        } finally {
            ((Updater<R, T>) updater).accessDone();
        }
    }

    private void visitorDone(SpatialModifyingVisitor<? super T> visitor) {
        try {
            visitor.done();
        } catch (Throwable t) {
            throw new UserException(t);
        }
    }

    private void applyOps(Scheduler.Task<R> task, boolean serializable, Collection<Object> ops) {
        final Collection<Scheduler.Operation<R, T>> _ops = (Collection) ops;
        if (serializable)
            task.getJob().descendAgain(LockMode.X, false, new Composite<>(true, dims, _ops));
        else if (!_ops.isEmpty())
            descend(LockMode.P, new Composite<>(false, dims, _ops));
    }

    private void monitorQuery(SpatialQuery<?> query) {
        final SpatialPerformanceMonitor monitor = (SpatialPerformanceMonitor) getPerfMonitor();
        if (query instanceof BoundedSpatialQuery)
            monitor.addQueryWithVolume(((BoundedSpatialQuery<?>) query).getBounds().volume());
        else
            monitor.addQueryWithoutVolume();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Updaters">
    static <E> Set<E> collectionAsUnmodifiableSet(Collection<E> collection) {
        return Collections.unmodifiableSet(new HashSet<>(collection));
    }

    /**
     * An updater of an element the task holds X-locked. Its delete and update queue a Delete or an
     * Update in ops, for the job to run when the visit ends. The ops find the element by its
     * reference and bounds, so parentRef and query are not needed.
     */
    static <R, T> ElementUpdater<T> updater(Scheduler.Task<R> task, RTree<T, R> tree, Collection<? super Scheduler.Operation<R, T>> ops, RData<R, T> data, Object parentRef, SpatialQuery<? super T> query) {
        return new Updater<>(tree, ops, data, data.getForWrite(task.getStore()));
    }

    static void accessDoneUpdaters(Collection<? extends ElementUpdater> updaters) {
        for (ElementUpdater updater : updaters)
            ((Updater) updater).accessDone();
    }

    private static final class Updater<R, T> implements ElementUpdater<T> {
        private final RTree<T, R> tree;
        private final Collection<? super Scheduler.Operation<R, T>> ops;
        private final RData<R, T> data;
        private final T elem;

        Updater(RTree<T, R> tree, Collection<? super Scheduler.Operation<R, T>> ops, RData<R, T> data, T elem) {
            this.tree = tree;
            this.ops = ops;
            this.data = data;
            this.elem = elem;
        }

        @Override
        public T elem() {
            return elem;
        }

        @Override
        public SpatialToken token() {
            return new SpatialToken1<R, T>(data.getRef());
        }

        @Override
        public void delete() {
            tree.getPerfMonitor().addDelete();
            ops.add(new Delete<R, T>(data.getRef(), data.getAABB()));
        }

        @Override
        public void update(AABB newAABB) {
            tree.getPerfMonitor().addUpdate(false);
            ops.add(new Update<R, T>(data.getRef(), data.getAABB(), newAABB));
        }

        void accessDone() {
            data.accessDone(elem);
        }
    }

    /**
     * Queues the transaction's changes. An inserted element's token is a future of the
     * transaction's job, filled by the Insert when the Composite is done; until then, an update
     * of it changes the queued Insert's box, and a delete drops the Insert.
     */
    private final class TransactionUpdater implements StoreUpdater<T> {
        private final Scheduler.Job<R> job;
        private final Collection<Scheduler.Operation<R, T>> ops;

        TransactionUpdater(Scheduler.Job<R> job, Collection<Scheduler.Operation<R, T>> ops) {
            this.job = job;
            this.ops = ops;
        }

        @Override
        public SpatialToken insert(T elem, AABB aabb) {
            getPerfMonitor().addInsert();
            final Insert<R, T> insert = new Insert<>(elem, aabb);
            final SpatialToken1<R, T> token = new SpatialToken1<>(new JobRefFuture<>(job, insert));
            insert.setToken(token);
            ops.add(insert);
            return token;
        }

        @Override
        public void update(SpatialToken token, AABB newAABB) {
            final Insert<R, T> own = ownInsert(token);
            if (own != null) {
                getPerfMonitor().addUpdate(false);
                ((MutableAABB) own.getAABB()).copy(newAABB);
                return;
            }
            final AABB bounds = getBounds(token);
            if (bounds == null)
                return; // gone, as in RTree.update
            getPerfMonitor().addUpdate(false);
            ops.add(new Update<R, T>(getDataRef(token), bounds, newAABB));
        }

        @Override
        public void delete(SpatialToken token) {
            final Insert<R, T> own = ownInsert(token);
            if (own != null) {
                getPerfMonitor().addDelete();
                ops.remove(own);
                return;
            }
            final AABB bounds = getBounds(token);
            if (bounds == null)
                return;
            getPerfMonitor().addDelete();
            ops.add(new Delete<R, T>(getDataRef(token), bounds));
        }

        /**
         * The Insert queued here for a token of this transaction's own job (reading its reference
         * would wait for this job), or null.
         */
        private Insert<R, T> ownInsert(SpatialToken token) {
            final Object f = ((SpatialToken1) token).getDataRefOrFuture();
            return f instanceof JobRefFuture && ((JobRefFuture) f).job == job ? (Insert<R, T>) ((JobRefFuture) f).op : null;
        }
    }

    /**
     * Waits for a job, then reads the data reference from the operation that found or made it.
     */
    private static final class JobRefFuture<R> extends RefFuture<R> {
        final Scheduler.Job<R> job;
        private final Scheduler.Operation<R, ?> op;

        JobRefFuture(Scheduler.Job<R> job, Scheduler.Operation<R, ?> op) {
            super(DBaseImpl.sync(job));
            this.job = job;
            this.op = op;
        }

        @Override
        protected R makeResult() {
            return (R) op.getResult(null);
        }
    }

    /**
     * The job a token still waits for, or null once the token holds its reference.
     */
    public static <R> Scheduler.Job<R> getJob(SpatialToken token) {
        final Object f = ((SpatialToken1) token).getDataRefOrFuture();
        return f instanceof JobRefFuture ? ((JobRefFuture<R>) f).job : null;
    }
    // </editor-fold>
}
