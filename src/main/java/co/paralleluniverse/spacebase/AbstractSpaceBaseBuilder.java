/*
 * Configures and creates spatial tree databases on top of DbBuilder. It adds settings for
 * dimensions, precision, compression, the p value and the demote and promote volume thresholds,
 * each guarded by verifyNotBuilt. It overrides the inherited setters only to return the subclass
 * type, so chained calls keep their type. verify checks dims and node width, and the factory
 * overrides then build the performance monitor chosen by the monitoring type, a store and an
 * RTree. getTreeParams packs the settings into an EnumMap.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.monitoring.FlightRecorderMessage;
import co.paralleluniverse.common.monitoring.FlightRecorderMessageFactory;
import co.paralleluniverse.common.monitoring.MonitorType;
import co.paralleluniverse.common.reflection.ReflectionUtil;
import co.paralleluniverse.db.store.memory.FJLockerStore;
import co.paralleluniverse.db.store.memory.Locker;
import co.paralleluniverse.db.store.memory.LockerStore;
import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.db.tree.DbBuilder;
import co.paralleluniverse.db.tree.DbStore;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.Product;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Tree;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.lang.reflect.Constructor;
import java.util.EnumMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * SpaceBaseBuilder is the concrete subclass's own type; each override casts the superclass result,
 * or uses self(), so chains stay typed.
 */
public abstract class AbstractSpaceBaseBuilder<SpaceBaseBuilder extends AbstractSpaceBaseBuilder> extends DbBuilder {
    /**
     * Flight recorder messages for this product record copies of AABB, ArrayRNode and
     * TObjectIntHashMap arguments, made with dup, clone or the copy constructor. Every other
     * argument type is passed to the superclass's recordingDouble.
     */
    private static final Product SPACE_BASE = new Product("SpaceBase") {
        @Override
        protected FlightRecorderMessageFactory getFlightRecorderMessageFactory() {
            return new FlightRecorderMessageFactory() {
                @Override
                public FlightRecorderMessage makeFlightRecorderMessage(String clazz, String method, String format, Object[] args) {
                    return new FlightRecorderMessage(clazz, method, format, args) {
                        @Override
                        public Object recordingDouble(Object obj) {
                            try {
                                if (obj instanceof AABB)
                                    return AABB.dup((AABB) obj);
                                else if (obj instanceof ArrayRNode)
                                    return ((ArrayRNode) obj).clone();
                                else if (obj instanceof TObjectIntHashMap)
                                    return new TObjectIntHashMap((TObjectIntHashMap) obj);
                                else
                                    return super.recordingDouble(obj);
                            } catch (CloneNotSupportedException e) {
                                // A CloneNotSupportedException from ArrayRNode.clone is treated as
                                // a programming error, not a recoverable condition.
                                throw new AssertionError(e);
                            }
                        }
                    };
                }
            };
        }
    };
    /**
     * Being false, the recycleNode branches in both store remove overrides never run.
     */
    private static final boolean POOL_NODES = false;
    private int dims;
    private boolean singlePrecision = false;
    private boolean compressed = false;
    /**
     * Reset to 1 whenever setNodeWidth is called, so set_p only takes effect if it is called after
     * any node width change.
     */
    private int p = 1;
    private double volumeThresholdForDemote = 0.98;
    private double volumeThresholdForPromote = 0.98;

    public AbstractSpaceBaseBuilder() {
        super(SPACE_BASE);
    }

    @Override
    public SpaceBaseBuilder setExecutor(ThreadPoolExecutor executor) {
        return (SpaceBaseBuilder) super.setExecutor(executor);
    }

    @Override
    public SpaceBaseBuilder setExecutor(ForkJoinPool executor) {
        return (SpaceBaseBuilder) super.setExecutor(executor);
    }

    @Override
    public SpaceBaseBuilder setQueueBackpressure(int queueBackpressure) {
        return (SpaceBaseBuilder) super.setQueueBackpressure(queueBackpressure);
    }

    @Override
    public SpaceBaseBuilder setContentionBackpressure(int contentionBackpressure) {
        return (SpaceBaseBuilder) super.setContentionBackpressure(contentionBackpressure);
    }

    @Override
    public SpaceBaseBuilder setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        return (SpaceBaseBuilder) super.setUncaughtExceptionHandler(uncaughtExceptionHandler);
    }

    @Override
    public SpaceBaseBuilder setPessimisticLocking() {
        return (SpaceBaseBuilder) super.setPessimisticLocking();
    }

    @Override
    public SpaceBaseBuilder setOptimisticLocking(int height, int retryLimit) {
        return (SpaceBaseBuilder) super.setOptimisticLocking(height, retryLimit);
    }

    @Override
    public SpaceBaseBuilder setDeferredLocking(boolean deferredLocking) {
        return (SpaceBaseBuilder) super.setDeferredLocking(deferredLocking);
    }

    @Override
    public SpaceBaseBuilder setWideLocks(boolean value) {
        return (SpaceBaseBuilder) super.setWideLocks(value);
    }

    @Override
    public SpaceBaseBuilder setPropagateDuringDescend(boolean propagateDuringDescend) {
        return (SpaceBaseBuilder) super.setPropagateDuringDescend(propagateDuringDescend);
    }

    @Override
    public SpaceBaseBuilder setClimb(boolean climb) {
        return (SpaceBaseBuilder) super.setClimb(climb);
    }

    @Override
    public SpaceBaseBuilder setMonitoringType(MonitorType type) {
        return (SpaceBaseBuilder) super.setMonitoringType(type);
    }

    /**
     * Checks the range at once as well as in verify; the default of 0 fails verify if this setter
     * is never called.
     */
    public SpaceBaseBuilder setDimensions(int dims) {
        verifyNotBuilt();
        verifyDims(dims);
        this.dims = dims;
        return self();
    }

    /**
     * Any node width change discards a previously set p by resetting it to 1.
     */
    @Override
    public SpaceBaseBuilder setNodeWidth(int value) {
        super.setNodeWidth(value);
        this.p = 1;
        return self();
    }

    @Override
    public SpaceBaseBuilder set_M(int value) {
        return (SpaceBaseBuilder) super.set_M(value);
    }

    @Override
    public SpaceBaseBuilder set_m(int value) {
        return (SpaceBaseBuilder) super.set_m(value);
    }

    /**
     * Package-private and unvalidated; whatever value is given goes straight into getTreeParams.
     */
    SpaceBaseBuilder set_p(int value) {
        verifyNotBuilt();
        this.p = value;
        return self();
    }

    public SpaceBaseBuilder setVolumeThresholdForDemote(double volumeThresholdForDemote) {
        verifyNotBuilt();
        this.volumeThresholdForDemote = volumeThresholdForDemote;
        return self();
    }

    public SpaceBaseBuilder setVolumeThresholdForPromote(double volumeThresholdForPromote) {
        verifyNotBuilt();
        this.volumeThresholdForPromote = volumeThresholdForPromote;
        return self();
    }

    public SpaceBaseBuilder setCompressed(boolean compressed) {
        verifyNotBuilt();
        this.compressed = compressed;
        return self();
    }

    public SpaceBaseBuilder setSinglePrecision(boolean singlePrecision) {
        verifyNotBuilt();
        this.singlePrecision = singlePrecision;
        return self();
    }

    protected abstract SpaceBaseBuilder self();

    /**
     * With dims still at 0, or a node width outside 5..32, the build fails here.
     */
    @Override
    protected void verify() {
        verifyDims(dims);
        verifyNodeWidth(getNodeWidth());
    }

    /**
     * Only 2 and 3 pass; for example, 1 or 4 throws IllegalArgumentException.
     */
    private void verifyDims(int dims) {
        if (dims < 2 || dims > 3)
            throw new IllegalArgumentException("Dims must be 2 or 3, but got " + dims);
    }

    /**
     * Inclusive bounds: 5 and 32 pass, while 4 and 33 throw.
     */
    @Override
    protected void verifyNodeWidth(int nodeWidth) {
        if (nodeWidth < 5 || nodeWidth > 32)
            throw new IllegalStateException("nodeWidth must be between 5 and 32, but got " + nodeWidth);
    }

    /**
     * JMX and METRICS get their own monitors; any other type, including null, gets
     * NoSpatialPerformanceMonitor.
     */
    @Override
    protected SpatialPerformanceMonitor makePerformanceMonitor(String name) {
        if (getMonitoringType() == MonitorType.JMX)
            return new JMXSpatialPerformanceMonitor(name);
        else if (getMonitoringType() == MonitorType.METRICS)
            return new MetricsSpatialPerformanceMonitor(name);
        else
            return new NoSpatialPerformanceMonitor();
    }

    @Override
    public SpatialPerformanceMonitor getPerfMonitor() {
        // The cast holds because makePerformanceMonitor above only ever returns
        // SpatialPerformanceMonitor instances.
        return (SpatialPerformanceMonitor) super.getPerfMonitor();
    }

    /**
     * A configured store class takes precedence; otherwise an in-memory LockerStore is built whose
     * nodes come from an RNodeFactory.
     */
    @Override
    protected DbStore<?, ?> makeStore(String name) {
        final int M = getNodeWidth();

        if (getStoreClass() != null) {
            try {
                // The builder goes first, followed by the configured parameters; for example,
                // parameters (a, b) become (this, a, b), and the constructor is matched on their
                // runtime types.
                final Object[] params = new Object[1 + getStoreParameters().length];
                params[0] = this;
                System.arraycopy(getStoreParameters(), 0, params, 1, getStoreParameters().length);
                final Constructor<? extends DbStore<?, ?>> storeCtor = ReflectionUtil.getMatchingConstructor(getStoreClass(), ReflectionUtil.getTypes(params));
                final DbStore<?, ?> store = storeCtor.newInstance(params);
                store.setName(name);
                return store;
            } catch (ReflectiveOperationException e) {
                // Reflective failures are rethrown unchecked, so makeStore declares no checked
                // exceptions.
                throw new RuntimeException(e);
            }
        }

        // The last argument is !singlePrecision, so the default singlePrecision=false asks the
        // factory for double precision.
        final RNodeFactory nodeFactory = new RNodeFactory(dims, M, compressed, !singlePrecision);
        // isParallel chooses the fork-join store or the plain one. Both anonymous subclasses
        // override the same four methods identically: nodes come from the factory, data is wrapped
        // in RData, removal may recycle nodes, and nullifying clears the bounds.
        final LockerStore store = isParallel()
                ? new FJLockerStore(this) {
                    @Override
                    public <T> Node<Locker<AbstractReferencedObject>, T> allocateNode() {
                        return nodeFactory.createRNode();
                    }

                    @Override
                    public <T> Data<Locker<AbstractReferencedObject>, T> allocateData(Object obj) {
                        return new RData(obj);
                    }

                    @Override
                    protected void remove(Locker<AbstractReferencedObject> ref, AbstractReferencedObject<Locker<AbstractReferencedObject>> obj) {
                        super.remove(ref, obj);
                        // Only nodes go back to the factory for reuse, and only when nodes are
                        // pooled; RData objects are not recycled.
                        if (POOL_NODES && obj instanceof RNode)
                            nodeFactory.recycleNode((RNode) obj);
                    }

                    @Override
                    protected void nullifyRef(AbstractReferencedObject<Locker<AbstractReferencedObject>> obj) {
                        // The cast requires every object the store nullifies to implement
                        // AABounded; its box is cleared after the reference is nullified.
                        super.nullifyRef(obj);
                        ((AABounded) obj).getAABB().clear();
                    }
                } : new LockerStore(this) {
                    @Override
                    public <T> Node<Locker<AbstractReferencedObject>, T> allocateNode() {
                        return nodeFactory.createRNode();
                    }

                    @Override
                    public <T> Data<Locker<AbstractReferencedObject>, T> allocateData(Object obj) {
                        return new RData(obj);
                    }

                    @Override
                    protected void remove(Locker<AbstractReferencedObject> ref, AbstractReferencedObject<Locker<AbstractReferencedObject>> obj) {
                        super.remove(ref, obj);
                        if (POOL_NODES && obj instanceof RNode)
                            nodeFactory.recycleNode((RNode) obj);
                    }

                    @Override
                    protected void nullifyRef(AbstractReferencedObject<Locker<AbstractReferencedObject>> obj) {
                        super.nullifyRef(obj);
                        ((AABounded) obj).getAABB().clear();
                    }
                };
        store.setName(name);
        return store;
    }

    @Override
    protected <R, T> Tree<R, T> makeTree(String name, Scheduler<R> scheduler) {
        // Unchecked cast: the scheduler's store is assumed to hold Node values, which is what
        // makeStore allocates.
        return new RTree<>(name, (DbStore<R, Node<R, T>>) scheduler.getStore(), scheduler, this);
    }

    public int getDimensions() {
        return dims;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public boolean isSinglePrecision() {
        return singlePrecision;
    }

    public double getVolumeThresholdForDemote() {
        return volumeThresholdForDemote;
    }

    public double getVolumeThresholdForPromote() {
        return volumeThresholdForPromote;
    }

    int get_p() {
        return p;
    }

    /**
     * Booleans are encoded as numbers. COMPRESSED is 1 when compressed, and DOUBLE is 1 when
     * singlePrecision is false, so the defaults give COMPRESSED=0 and DOUBLE=1.
     */
    EnumMap<TreeParams, Number> getTreeParams() {
        final EnumMap<TreeParams, Number> params = new EnumMap<>(TreeParams.class);
        params.put(TreeParams.DIMENSIONS, dims);
        params.put(TreeParams.M, getNodeWidth());
        params.put(TreeParams.m, get_m());
        params.put(TreeParams.p, p);
        params.put(TreeParams.COMPRESSED, compressed ? 1 : 0);
        params.put(TreeParams.DOUBLE, singlePrecision ? 0 : 1);
        params.put(TreeParams.VOLUME_THRESHOLD_FOR_DEMOTE, volumeThresholdForDemote);
        params.put(TreeParams.VOLUME_THRESHOLD_FOR_PROMOTE, volumeThresholdForPromote);
        return params;
    }

    @Override
    public String toString() {
        return super.toString()
                + ", dims=" + dims
                + ", singlePrecision=" + singlePrecision
                + ", compressed=" + compressed
                + ", p=" + p
                + ", volumeThresholdForDemote=" + volumeThresholdForDemote
                + ", volumeThresholdForPromote=" + volumeThresholdForPromote
                + '}';
    }
}
