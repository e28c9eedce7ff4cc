/*
 * A join query whose decisions are made in native code. Each test flattens both boxes into
 * per-axis min and max doubles, pads Z with zeros in 2D, and calls a native function with the
 * handle. join decides on the boxes alone, while joinElements also passes both element values.
 */
package co.paralleluniverse.spacebase.c;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.SpatialJoinQuery;

public class NativeSpatialJoinQuery implements SpatialJoinQuery<Long, Long> {
    /**
     * Package-visible so that the subclass NativeFastJoinQuery can pass the same handle to
     * nativeJoin.
     */
    final long peer;

    public NativeSpatialJoinQuery(long peer) {
        this.peer = peer;
    }
    
    @Override
    public boolean join(AABB aabb1, AABB aabb2) {
        // The dimension is taken from the first box only and applied to both.
        final int dims = aabb1.dims();
        if (dims == 2) {
            return nativeJoin(
                peer,
                2,
                aabb1.min(0), aabb1.max(0), aabb1.min(1), aabb1.max(1), 0.0, 0.0,
                aabb2.min(0), aabb2.max(0), aabb2.min(1), aabb2.max(1), 0.0, 0.0
            );
        } else if (dims == 3) {
            return nativeJoin(
                peer,
                3,
                aabb1.min(0), aabb1.max(0), aabb1.min(1), aabb1.max(1), aabb1.min(2), aabb1.max(2),
                aabb2.min(0), aabb2.max(0), aabb2.min(1), aabb2.max(1), aabb2.min(2), aabb2.max(2)
            );
        } else {
            throw new AssertionError("Unsupported AABB dimensions: " + dims);
        }
    }

    @Override
    public boolean joinElements(AABB aabb1, Long elem1, AABB aabb2, Long elem2) {
        final int dims = aabb1.dims();
        if (dims == 2) {
            // elem1 and elem2 are unboxed to long for the native call, so a null element throws a
            // NullPointerException here.
            return nativeJoinElements(
                peer,
                2,
                aabb1.min(0), aabb1.max(0), aabb1.min(1), aabb1.max(1), 0.0, 0.0, elem1,
                aabb2.min(0), aabb2.max(0), aabb2.min(1), aabb2.max(1), 0.0, 0.0, elem2
            );
        } else if (dims == 3) {
            return nativeJoinElements(
                peer,
                3,
                aabb1.min(0), aabb1.max(0), aabb1.min(1), aabb1.max(1), aabb1.min(2), aabb1.max(2), elem1,
                aabb2.min(0), aabb2.max(0), aabb2.min(1), aabb2.max(1), aabb2.min(2), aabb2.max(2), elem2
            );
        } else {
            throw new AssertionError("Unsupported AABB dimensions: " + dims);
        }
    }

    static native int nativeDim(long peer);

    /**
     * Each box is sent as minX, maxX, minY, maxY, minZ, maxZ, first box then second.
     */
    static native boolean nativeJoin(long peer, int dim, double minX1, double maxX1, double minY1, double maxY1, double minZ1, double maxZ1, 
            double minX2, double maxX2, double minY2, double maxY2, double minZ2, double maxZ2);
    
    public static native boolean nativeJoinElements(long peer, int dim, double minX1, double maxX1, double minY1, double maxY1, double minZ1, double maxZ1, long elem1,
            double minX2, double maxX2, double minY2, double maxY2, double minZ2, double maxZ2, long elem2);
}
