/*
 * Configures and builds SpaceBase spatial databases on top of DbBuilder. Each setter checks that
 * the builder has not been built yet, stores its value and returns self(), so chained calls keep
 * the concrete builder type. verify insists on 2 or 3 dimensions and a node width of 5 to 32.
 * makeStore either constructs a configured store class by reflection, passing this builder first,
 * or builds a LockerStore or FJLockerStore whose nodes come from an RNodeFactory sized by these
 * settings. makeTree wraps the scheduler's store in an RTree, and getTreeParams exports the
 * settings as numbers.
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
import java.util.concurrent.ThreadPoolExecutor;

import jsr166e.ForkJoinPool;

/**
 * The type parameter is the concrete builder; every inherited setter is overridden only to cast
 * the base result back to it, so a chain like
 * setDimensions(2).setExecutor(pool).setCompressed(true) compiles.
 */
public abstract class AbstractSpaceBaseBuilder<SpaceBaseBuilder extends AbstractSpaceBaseBuilder> extends DbBuilder {
    /**
     * Product whose flight-recorder messages store copies of AABBs, ArrayRNodes and Trove int maps
     * passed as arguments rather than the live objects; any other argument type is handled by the
     * base recordingDouble.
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
                                if (obj instanceof ArrayRNode)
                                    return ((ArrayRNode) obj).clone();
                                if (obj instanceof TObjectIntHashMap)
                                    return new TObjectIntHashMap((TObjectIntHashMap) obj);
                                return super.recordingDouble(obj);
                            } catch (CloneNotSupportedException e) {
                                throw new AssertionError(e);
                            }
                        }
                    };
                }
            };
        }
    };
    /**
     * Constant false, so the store remove overrides below never hand nodes back to the factory for
     * reuse.
     */
    private static final boolean POOL_NODES = false;
    /**
     * Left at 0 until setDimensions is called, which makes verify fail on a builder that never set
     * dimensions.
     */
    private int dims;
    private boolean singlePrecision = false;
    private boolean compressed = false;
    /**
     * Starts at 1 and is forced back to 1 by setNodeWidth, so set_p must come after setNodeWidth
     * to take effect.
     */
    private int p = 1;
    /**
     * Both thresholds default to 0.98; this class only stores them and passes them on through
     * getTreeParams.
     */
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

    public SpaceBaseBuilder setDimensions(int dims) {
        // Dimensions are checked when set as well as in verify, so a bad value fails at the call
        // that supplied it.
        verifyNotBuilt();
        verifyDims(dims);
        this.dims = dims;
        return self();
    }

    @Override
    public SpaceBaseBuilder setNodeWidth(int value) {
        super.setNodeWidth(value);
        // Any node-width change discards an earlier set_p value.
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
     * Package-private and unchecked here, unlike setDimensions; the value is read back through
     * get_p and getTreeParams.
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

    /**
     * Controls whether {@link ArrayRNode}s are to be compressed or not.
     */
    public SpaceBaseBuilder setCompressed(boolean compressed) {
        verifyNotBuilt();
        this.compressed = compressed;
        return self();
    }

    /**
     * Controls whether single-precision coordinates are to be used or not.
     */
    public SpaceBaseBuilder setSinglePrecision(boolean singlePrecision) {
        verifyNotBuilt();
        this.singlePrecision = singlePrecision;
        return self();
    }

    protected abstract SpaceBaseBuilder self();

    @Override
    protected void verify() {
        verifyDims(dims);
        verifyNodeWidth(getNodeWidth());
    }

    private void verifyDims(int dims) {
        if (dims < 2 || dims > 3)
            throw new IllegalArgumentException("Dims must be 2 or 3, but got " + dims);
    }

    @Override
    protected void verifyNodeWidth(int nodeWidth) {
        // Example: a width of 4 or 33 throws IllegalStateException, while a bad dimension count
        // throws IllegalArgumentException.
        if (nodeWidth < 5 || nodeWidth > 32)
            throw new IllegalStateException("nodeWidth must be between 5 and 32, but got " + nodeWidth);
    }

    @Override
    protected SpatialPerformanceMonitor makePerformanceMonitor(String name) {
        // Any monitoring type other than JMX or METRICS, including null, gets the no-op monitor.
        if (getMonitoringType() == MonitorType.JMX)
            return new JMXSpatialPerformanceMonitor(name);
        else if (getMonitoringType() == MonitorType.METRICS)
            return new MetricsSpatialPerformanceMonitor(name);
        else
            return new NoSpatialPerformanceMonitor();
    }

    @Override
    public SpatialPerformanceMonitor getPerfMonitor() {
        return (SpatialPerformanceMonitor) super.getPerfMonitor();
    }

    @Override
    protected DbStore<?, ?> makeStore(final String name) {
        final int M = getNodeWidth(); // nodeWidth

        // With a custom store class, the store parameters are shifted right by one behind this
        // builder. Example: parameters {a, b} become {this, a, b}, and a constructor matching
        // those three runtime types must exist; reflective failures are rethrown unchecked.
        if (getStoreClass() != null) {
            try {
                final Object[] params = new Object[1 + getStoreParameters().length];
                params[0] = this;
                System.arraycopy(getStoreParameters(), 0, params, 1, getStoreParameters().length);

                final Constructor<? extends DbStore<?, ?>> storeCtor = ReflectionUtil.getMatchingConstructor(getStoreClass(), ReflectionUtil.getTypes(params));
                final DbStore<?, ?> store = storeCtor.newInstance(params);
                store.setName(name);
                return store;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }

        // The factory gets the dimension count, capacity, compression flag and a double-precision
        // flag that is the inverse of singlePrecision.
        final RNodeFactory nodeFactory = new RNodeFactory(dims, M, compressed, !singlePrecision);

        LockerStore store;

        // Parallel builders get the fork-join store and others the plain one; the overrides in
        // both are the same.
        if (isParallel())
            store = new FJLockerStore(this) {
                @Override
                public <T> Node<Locker<AbstractReferencedObject>, T> allocateNode() {
                    // Every node the store allocates is an RNode built by the shared factory.
                    return nodeFactory.createRNode();
                }

                @Override
                @SuppressWarnings("unchecked")
                public <T> Data<Locker<AbstractReferencedObject>, T> allocateData(Object obj) {
                    // Data objects are wrapped in RData holding the stored object.
                    return new RData<>(obj);
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void remove(Locker<AbstractReferencedObject> ref, AbstractReferencedObject<Locker<AbstractReferencedObject>> obj) {
                    // The base removal runs before the node goes back to the factory. Only RNodes
                    // are recycled, and only when nodes are pooled; data objects are not.
                    super.remove(ref, obj);
                    if (POOL_NODES && obj instanceof RNode)
                        nodeFactory.recycleNode((RNode) obj);
                }

                @Override
                protected void nullifyRef(AbstractReferencedObject<Locker<AbstractReferencedObject>> obj) {
                    // After the base call, the object's bounding box is cleared too; the cast
                    // requires every object passing through here to implement AABounded.
                    super.nullifyRef(obj);
                    ((AABounded) obj).getAABB().clear();
                }
            };
        else
            store = new LockerStore(this) {
                @Override
                public <T> Node<Locker<AbstractReferencedObject>, T> allocateNode() {
                    return nodeFactory.createRNode();
                }

                @Override
                @SuppressWarnings("unchecked")
                public <T> Data<Locker<AbstractReferencedObject>, T> allocateData(Object obj) {
                    return new RData<>(obj);
                }

                @Override
                @SuppressWarnings("unchecked")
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
        // The reflective path above names its own store; this names the built-in one.
        store.setName(name);
        return store;
    }

    @Override
    protected <R, T> Tree<R, T> makeTree(String name, Scheduler<R> scheduler) {
        // The tree takes its store from the scheduler and reads its other settings from this
        // builder; note RTree's type parameters are in the order T, R.
        return new RTree<T, R>(name, scheduler.getStore(), scheduler, this);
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
     * Booleans are encoded as 1 or 0. DOUBLE is the inverse of singlePrecision, so singlePrecision
     * true exports DOUBLE = 0.
     */
    EnumMap<TreeParams, Number> getTreeParams() {
        final EnumMap<TreeParams, Number> params = new EnumMap<TreeParams, Number>(TreeParams.class);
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
        return super.toString() + ", dims=" + dims + ", singlePrecision=" + singlePrecision + ", compressed=" + compressed
                + ", p=" + p + ", volumeThresholdForDemote=" + volumeThresholdForDemote + ", volumeThresholdForPromote=" + volumeThresholdForPromote + '}';
    }
}
