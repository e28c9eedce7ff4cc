/*
 * Stores the nodes and data entries of a spatial tree behind references of type R, and leaves
 * reference allocation, lookup and parent links to subclasses. The tree parameters (dimensions, M,
 * compressed and double flags) come either from getParams in the constructor or later from
 * setParams. Either path builds the one node factory, which must exist before nodes are allocated
 * or recycled. createRNode and createData each allocate a reference, build the object and
 * associate the two. When a maximum element count is configured, a static counter caps live data
 * entries across all stores: createData takes a slot and removing a data reference returns it.
 */
package co.paralleluniverse.spacebase;

import java.util.EnumMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SpatialStore<R> {
    /**
     * Shared by every store in the process because it is static. It is null when
     * Init.getMaxElements() is zero or negative, which means no limit is enforced.
     */
    private static final AtomicInteger remainingElements = Init.getMaxElements() > 0 ? new AtomicInteger(Init.getMaxElements()) : null;
    private int dims;
    private int M;
    private boolean isCompressed = false;
    private boolean isDouble = true;
    private RNodeFactory<R, ?> nodeFactory;

    public SpatialStore() {
        // getParams is abstract and is called from this constructor, so a subclass override runs
        // before the subclass's own fields are initialized. A null result skips setup and leaves
        // the factory null until setParams is called.
        final EnumMap<TreeParams, Number> params = getParams();
        if (params != null) {
            this.dims = (Integer) params.get(TreeParams.DIMENSIONS);
            this.M = (Integer) params.get(TreeParams.M);

            // The flags are read as Integer values, and only exactly 1 counts as true. A missing
            // key causes a NullPointerException on unboxing, and another Number subtype causes a
            // ClassCastException.
            this.isCompressed = ((Integer) params.get(TreeParams.COMPRESSED)).intValue() == 1;
            this.isDouble = ((Integer) params.get(TreeParams.DOUBLE)).intValue() == 1;

            assert nodeFactory == null;
            this.nodeFactory = createRNodeFactory(dims, M, isCompressed, isDouble);
        }
    }

    public abstract String getSpaceBaseName();

    protected abstract void setSpaceBaseName(final String name);

    public abstract EnumMap<TreeParams, Number> getParams();

    public void setParams(EnumMap<TreeParams, Number> params) {
        this.dims = (Integer) params.get(TreeParams.DIMENSIONS);
        this.M = (Integer) params.get(TreeParams.M);

        this.isCompressed = ((Integer) params.get(TreeParams.COMPRESSED)).intValue() == 1;
        this.isDouble = ((Integer) params.get(TreeParams.DOUBLE)).intValue() == 1;

        // The factory may be built only once. With assertions enabled, calling setParams after the
        // constructor has already built it from non-null params fails here.
        assert nodeFactory == null;
        this.nodeFactory = createRNodeFactory(dims, M, isCompressed, isDouble);
    }

    /**
     * Overridable hook for subclasses. The default uses Object as the factory's second type
     * parameter.
     */
    protected RNodeFactory<R, ?> createRNodeFactory(int dims, int M, boolean isCompressed, boolean isDouble) {
        return new RNodeFactory<R, Object>(dims, M, isCompressed, isDouble);
    }

    int dims() {
        return dims;
    }

    int M() {
        return M;
    }

    boolean isCompressed() {
        return isCompressed;
    }

    boolean isDouble() {
        return isDouble;
    }

    public abstract void clear();

    public abstract R getRoot();

    public abstract void setRoot(R ref);

    protected abstract R allocateReference(boolean isDataRef);

    protected abstract void associateReference(R ref, AABoundedRO<R> obj);

    <T> RNode<R, T> createRNode(int M, AABB aabb, int level) {
        // false marks the new reference as a node reference rather than a data reference. The node
        // itself comes from the factory through allocateRNode.
        final R newRef = allocateReference(false);
        final RNode<R, T> node = allocateRNode();
        associateReference(newRef, node);
        return node;
    }

    <T> Data<R, T> createData(T obj, AABB aabb) {
        // A slot is reserved by decrementing first, so two concurrent callers cannot both take the
        // last slot. Example: with a limit of 2 and two live entries, a third call drops the
        // counter to -1, the next line restores it to 0, and the exception is thrown.
        if (remainingElements != null && remainingElements.decrementAndGet() < 0) {
            remainingElements.incrementAndGet(); // give back the slot that was not used
            throw new CapacityExceededException("Element limit reached.");
        }
        final R newRef = allocateReference(true);
        final Data<R, T> data = allocateData(obj, aabb);
        associateReference(newRef, data);
        return data;
    }

    public abstract AABoundedRO<R> get(final R ref);

    public abstract DataInfo getInfo(final R ref);

    public void readData(R dataRef, DataVisitor visitor) {
        // The cast assumes dataRef names a data entry rather than a node.
        visitor.visit((Data) get(dataRef));
    }

    public void remove(R ref) {
        remove(ref, get(ref));
    }

    protected void remove(R ref, AABoundedRO<R> obj) {
        // Only data references return a slot, which mirrors the decrement in createData. Removed
        // nodes go back to the factory for reuse.
        if (remainingElements != null && ref != null && isData(ref))
            remainingElements.incrementAndGet();

        if (obj instanceof RNode)
            nodeFactory.recycleNode((RNode)obj);
    }

    public abstract void setParent(R ref, R parentRef);

    public abstract boolean casParent(R ref, R oldParentRef, R newParentRef);

    public abstract R getParent(R ref) throws IKnowWhatImDoing;

    public abstract boolean isData(final R ref);

    <T> RNode<R, T> allocateRNode() {
        return (RNode<R, T>) nodeFactory.createRNode();
    }

    <T> Data<R, T> allocateData(T obj, final AABB aabb) {
        return new Data<R, T>(obj, aabb);
    }

    protected static <R> DataInfo dataToDataInfo(AABoundedRO<R> obj) {
        Data data = (Data) obj;
        return new DataInfo(data.getData(), data.getAABB());
    }

    protected boolean isData(AABoundedRO obj) {
        return obj instanceof Data;
    }

    protected static void nullifyRef(AABoundedRO obj) {
        obj.setRef(null);
    }

    protected static <R> void setParent1(AABoundedRO obj, R parentRef) {
        if (obj instanceof Data)
            ((Data) obj).setNode(parentRef);
        else
            ((RNode) obj).setParent(parentRef);
    }

    /**
     * Only data entries get a real compare-and-set. For a node the parent is overwritten
     * unconditionally and success is always reported.
     */
    protected static <R> boolean casParent1(AABoundedRO obj, R oldParentRef, R newParentRef) {
        if (obj instanceof Data)
            return ((Data) obj).casNode(oldParentRef, newParentRef);
        else {
            ((RNode) obj).setParent(newParentRef);
            return true;
        }
    }

    protected static <R> R getParent1(AABoundedRO obj) throws IKnowWhatImDoing {
        // A null object, or one whose ref is null, is treated as the root and has no parent.
        if (obj == null || obj.getRef() == null) // root
            return null;
        if (obj instanceof Data)
            return (R) ((Data) obj).getNode();
        else
            return (R) ((RNode) obj).getParent();
    }

    public static final class DataInfo<T> {
        final T data;
        final AABB aabb;

        private DataInfo(T data, AABB aabb) {
            this.data = data;
            this.aabb = aabb;
        }
    }

    protected interface DataVisitor<R, T> {
        public void visit(Data<R, T> data);
    }
        
    protected static void invalidate(AABoundedRO obj) {
        // Clears the object's bounding box in place rather than replacing it.
        obj.getAABB().clear();
    }

    protected R getRef(SpatialToken spatialToken) {
        // Assumes every token passed in is a SpatialToken1; any other implementation throws
        // ClassCastException.
        return (R) ((SpatialToken1) spatialToken).getDataRef();
    }
}
