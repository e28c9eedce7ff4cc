/*
 * DistanceJoin over Long element pairs whose join test runs natively through peer when it is
 * non-zero. The double that DistanceJoin's constructor takes is read from the native-order buffer
 * arg.
 */
package co.paralleluniverse.spacebase.queries.c;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.c.NativeSpatialJoinQuery;
import co.paralleluniverse.spacebase.queries.DistanceJoin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class NativeDistanceJoin extends DistanceJoin<Long, Long> {
    private final long peer;

    public NativeDistanceJoin(long peer, int dim, ByteBuffer arg) {
        // getDouble is static because no instance method may run before the super constructor
        // returns.
        super(getDouble(arg));
        this.peer = peer;
    }

    private static double getDouble(ByteBuffer buffer) {
        // Sets arg's order as a side effect and reads 8 bytes from its current position, so arg
        // needs at least that much remaining.
        buffer.order(ByteOrder.nativeOrder());
        return buffer.getDouble();
    }

    @Override
    public boolean joinElements(AABB aabb1, Long elem1, AABB aabb2, Long elem2) {
        // peer 0 falls back to the inherited DistanceJoin test.
        if (peer == 0)
            return super.joinElements(aabb1, elem1, aabb2, elem2);

        final int dims = aabb1.dims();
        // Only aabb1's dimension count selects the branch; aabb2 is read for the same axes, and
        // 2-D boxes get zeros for the third axis.
        if (dims == 2)
            return NativeSpatialJoinQuery.nativeJoinElements(peer, 2, aabb1.min(0), aabb1.max(0), aabb1.min(1), aabb1.max(1), 0, 0, elem1, aabb2.min(0), aabb2.max(0), aabb2.min(1), aabb2.max(1), 0, 0, elem2);
        else if (dims == 3)
            return NativeSpatialJoinQuery.nativeJoinElements(peer, 3, aabb1.min(0), aabb1.max(0), aabb1.min(1), aabb1.max(1), aabb1.min(2), aabb1.max(2), elem1, aabb2.min(0), aabb2.max(0), aabb2.min(1), aabb2.max(1), aabb2.min(2), aabb2.max(2), elem2);
        else
            throw new AssertionError("Unsupported AABB dimensions: " + dims);
    }    
    
    @Override
    public String toString() {
        return super.toString() + (peer != 0 ? " overriden" : " not overriden");
    }
}
