/*
 * Adapts a SpaceBase of Long elements to calls made with primitives and native handles. Boxes
 * arrive as a dimension plus six doubles, and visitors and queries arrive as long peers that
 * NativeFactory wraps before they reach SpaceBase. Instance methods check the passed dimension
 * against the store's fixed one. The static helpers act on the Sync, ElementUpdater and
 * StoreUpdater objects held by native code, and they check only that the dimension is 2 or 3.
 * Query and join objects can also be built by class name through reflection.
 */
package co.paralleluniverse.spacebase.c;

import co.paralleluniverse.db.api.Sync;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.BoundedSpatialQuery;
import co.paralleluniverse.spacebase.ElementAndBounds;
import co.paralleluniverse.spacebase.ElementUpdater;
import co.paralleluniverse.spacebase.SpaceBase;
import co.paralleluniverse.spacebase.SpatialJoinQuery;
import co.paralleluniverse.spacebase.SpatialQuery;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.StoreUpdater;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * A thin wrapper around the SpaceBase class that's easier to interface with from C.
 */
public class NativeSpaceBase {
    /**
     * Fixed at 2 or 3 when the object is built; every instance method that takes bounds must pass
     * this same value.
     */
    private final int dim;
    private final SpaceBase<Long> spaceBase;

    /**
     * Dimensions other than 2 or 3 are rejected before any field is stored.
     */
    public NativeSpaceBase(SpaceBase<Long> spaceBase, int dim) {
        if(dim != 2 && dim != 3)
            throw new IllegalArgumentException("Unsupported dimension: " + dim);
        this.spaceBase = spaceBase;
        this.dim = dim;
    }

    @Override
    public String toString() {
        return spaceBase.toString();
    }

    public String getName() {
        return spaceBase.getName();
    }

    public int size() {
        return spaceBase.size();
    }

    public void setCurrentThreadAsynchronous(boolean value) {
        spaceBase.setCurrentThreadAsynchronous(value);
    }

    public boolean isCurrentThreadAsynchronous() {
        return spaceBase.isCurrentThreadAsynchronous();
    }

    public void joinAllPendingOperations() throws InterruptedException {
        spaceBase.joinAllPendingOperations();
    }

    public boolean contains(SpatialToken token) {
        return spaceBase.contains(token);
    }

    /**
     * A token with no element yields 0, the same value as an element stored as 0; contains tells
     * the two apart.
     */
    public long getElement(SpatialToken token) {
        final ElementAndBounds<Long> eab = spaceBase.getElement(token);
        return (eab != null) ? eab.getElement() : 0;
    }

    /**
     * Returns the box as an array filled by AABB.write, or null when the token has no element.
     */
    public double[] getElementBounds(SpatialToken token) {
        final ElementAndBounds<Long> eab = spaceBase.getElement(token);
        return (eab != null) ? aabbToArray(eab.getBounds()) : null;
    }

    public SpatialToken insert(long elem, int dim, double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        // verifyDim runs first, so a mismatched dimension throws before NativeAABB builds the box
        // or SpaceBase is called; for a 2D store the Z arguments are ignored.
        return spaceBase.insert(elem, NativeAABB.create(verifyDim(dim), minX, maxX, minY, maxY, minZ, maxZ));
    }

    public Sync update(SpatialToken token, int dim, double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        return spaceBase.update(token, NativeAABB.create(verifyDim(dim), minX, maxX, minY, maxY, minZ, maxZ));
    }

    public Sync delete(SpatialToken token) {
        return spaceBase.delete(token);
    }

    public SpatialToken find(long elem, int dim, double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        return spaceBase.find(elem, NativeAABB.create(verifyDim(dim), minX, maxX, minY, maxY, minZ, maxZ));
    }

    /**
     * The visitor handle is wrapped afresh on each call, and the query object is passed through
     * unchanged.
     */
    public Sync query(SpatialQuery<Long> query, long visitor) {
        return spaceBase.query(query, NativeFactory.createSpatialVisitor(visitor));
    }

    public Sync queryForUpdate(SpatialQuery<Long> query, long visitor) {
        return spaceBase.queryForUpdate(query, NativeFactory.createSpatialModifyingVisitor(visitor));
    }

    /**
     * Uses the same modifying-visitor wrapper as queryForUpdate, paired with a bounded query.
     */
    public Sync transaction(BoundedSpatialQuery<Long> query, long visitor) {
        return spaceBase.transaction(query, NativeFactory.createSpatialModifyingVisitor(visitor));
    }

    public Sync transaction(long transaction) {
        return spaceBase.transaction(NativeFactory.createSpatialTransaction(transaction));
    }

    public Sync join(SpatialJoinQuery<Long, Long> query, long visitor) {
        return spaceBase.join(query, NativeFactory.createSpatialJoinVisitor(visitor));
    }

    public Sync join(SpatialQuery<Object> region, SpatialJoinQuery<Long, Long> query, long visitor) {
        return spaceBase.join(region, query, NativeFactory.createSpatialJoinVisitor(visitor));
    }

    /**
     * Joins against another wrapped store by unwrapping its SpaceBase; the two stores' dimensions
     * are not compared here.
     */
    public Sync join(NativeSpaceBase other, SpatialJoinQuery<Long, Long> query, long visitor) {
        return spaceBase.join(other.spaceBase, query, NativeFactory.createSpatialJoinVisitor(visitor));
    }

    public Sync join(NativeSpaceBase other, SpatialQuery<Object> region, SpatialJoinQuery<Long, Long> query, long visitor) {
        return spaceBase.join(other.spaceBase, region, query, NativeFactory.createSpatialJoinVisitor(visitor));
    }

    public static void join(Sync sync) throws InterruptedException {
        sync.join();
    }

    /**
     * A timed wait on a Sync returned by an operation, with the timeout given in milliseconds.
     */
    public static boolean join(Sync sync, int millis) throws InterruptedException {
        return sync.join(millis, TimeUnit.MILLISECONDS);
    }

    public static boolean isDone(Sync sync) {
        return sync.isDone();
    }

    /**
     * An ElementUpdater reaches native code through NativeSpatialModifyingVisitor.visit, and these
     * static helpers let native code act on that object.
     */
    public static void delete(ElementUpdater<Long> eu) {
        eu.delete();
    }

    /**
     * No store dimension is known here, so only NativeAABB's 2-or-3 check applies, unlike the
     * instance update.
     */
    public static void update(ElementUpdater<Long> eu, int dim, double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        eu.update(NativeAABB.create(dim, minX, maxX, minY, maxY, minZ, maxZ));
    }

    public static SpatialToken insert(StoreUpdater<Long> su, long elem, int dim, double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        return su.insert(elem, NativeAABB.create(dim, minX, maxX, minY, maxY, minZ, maxZ));
    }

    public static void update(StoreUpdater<Long> su, SpatialToken token, int dim, double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        su.update(token, NativeAABB.create(dim, minX, maxX, minY, maxY, minZ, maxZ));
    }

    public static void delete(StoreUpdater<Long> su, SpatialToken token) {
        su.delete(token);
    }

    /**
     * When bounded is true, the query also carries bounds read from the native side; either kind
     * supports indexed container queries.
     */
    public static SpatialQuery<Long> makeSpatialQuery(long peer, boolean bounded) {
        final SpatialQuery<Long> query;
        if (bounded)
            query = NativeFactory.createFastBoundedQuery(peer);
        else
            query = NativeFactory.createFastSpatialQuery(peer);
        return query;
    }

    public static SpatialJoinQuery<Long, Long> makeSpatialJoin(long peer) {
        return NativeFactory.createFastJoinQuery(peer);
    }

    /**
     * The cast checks only that the object is a SpatialQuery; its element type is not checked.
     */
    public static SpatialQuery<Long> makeSpatialQuery(long peer, int dim, String type, ByteBuffer arg) {
        return (SpatialQuery<Long>) makeNative(type, peer, dim, arg);
    }

    public static SpatialJoinQuery<Long, Long> makeSpatialJoin(long peer, int dim, String type, ByteBuffer arg) {
        return (SpatialJoinQuery<Long, Long>) makeNative(type, peer, dim, arg);
    }

    private int verifyDim(int dim) {
        if(dim != this.dim)
            throw new IllegalArgumentException("Dimension " + dim + " doesn't match this store's dimension: " + this.dim);
        return dim;
    }

    /**
     * Sized at two values per axis, so 4 for 2D and 6 for 3D, and filled from index 0 by
     * AABB.write.
     */
    private double[] aabbToArray(AABB aabb) {
        final double[] array = new double[aabb.dims() * 2];
        aabb.write(array, 0);
        return array;
    }

    /**
     * The constructor signature that any class named to makeSpatialQuery or makeSpatialJoin must
     * declare publicly: peer, dimension, argument buffer.
     */
    private static final Class<?>[] NATIVE_PARAM_TYPES = {long.class, int.class, ByteBuffer.class};

    private static Object makeNative(String type, long peer, int dim, ByteBuffer arg) {
        try {
            Class<?> clazz = Class.forName(type);
            // getConstructor finds only public constructors; setAccessible lets that constructor
            // run even when its class is not public.
            Constructor<?> constructor = clazz.getConstructor(NATIVE_PARAM_TYPES);
            constructor.setAccessible(true);
            return constructor.newInstance(peer, dim, arg);
        } catch (Exception e) {
            // Any failure to look up or construct the class, including a constructor that throws,
            // is rethrown unchecked with the cause attached.
            throw new RuntimeException(e);
        }
    } 
}
