/*
 * Adapts a native query, identified by the opaque handle peer, to SpatialQuery for Long elements.
 * Each query call flattens the AABB into per-axis min/max doubles and passes them with peer to a
 * static native method. Container results come back as an int that toResult maps to a QueryResult.
 * Only 2- and 3-dimensional boxes are accepted.
 */
package co.paralleluniverse.spacebase.c;

import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.SpatialQuery;

public class NativeSpatialQuery implements SpatialQuery<Long> {
    /**
     * Opaque native handle, passed unchanged on every native call.
     */
    final long peer;

    public NativeSpatialQuery(long peer) {
        this.peer = peer;
    }

    @Override
    public QueryResult queryContainer(AABB aabb) {
        final int dims = aabb.dims();
        // A 2-D box [0,1]x[2,3] is sent as dims 2 with 0, 1, 2, 3, 0, 0; the trailing zeros fill
        // the unused third axis.
        if (dims == 2)
            return toResult(nativeQueryContainer(peer, 2, aabb.min(0), aabb.max(0), aabb.min(1), aabb.max(1), 0, 0));
        else if (dims == 3)
            return toResult(nativeQueryContainer(peer, 3, aabb.min(0), aabb.max(0), aabb.min(1), aabb.max(1), aabb.min(2), aabb.max(2)));
        else
            throw new AssertionError("Unsupported AABB dimensions: " + dims);
    }

    @Override
    public boolean queryElement(AABB aabb, Long elem) {
        final int dims = aabb.dims();
        if (dims == 2)
            return nativeQueryElement(peer, 2, aabb.min(0), aabb.max(0), aabb.min(1), aabb.max(1), 0, 0, elem);
        else if (dims == 3)
            return nativeQueryElement(peer, 3, aabb.min(0), aabb.max(0), aabb.min(1), aabb.max(1), aabb.min(2), aabb.max(2), elem);
        else
            throw new AssertionError("Unsupported AABB dimensions: " + dims);
    }

    public int dim() {
        return nativeDim(peer);
    }

    static native int nativeDim(long peer);

    static native int nativeQueryContainer(long peer, int dims, double min0, double max0, double min1, double max1, double min2, double max2);

    public static native boolean nativeQueryElement(long peer, int dims, double min0, double max0, double min1, double max1, double min2, double max2, long elem);

    /**
     * Maps the native code 0 to NONE, 1 to SOME and 2 to ALL; any other value, such as 3 or -1,
     * throws.
     */
    static QueryResult toResult(final int result) {
        switch (result) {
            case 0:
                return QueryResult.NONE;
            case 1:
                return QueryResult.SOME;
            case 2:
                return QueryResult.ALL;
            default:
                throw new IllegalArgumentException("Native method has returned an unknown SpatialQuery.Result: " + result);
        }
    }
}
