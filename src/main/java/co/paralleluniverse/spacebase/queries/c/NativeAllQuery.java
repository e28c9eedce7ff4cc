/*
 * AllQuery over Long elements whose element test runs natively when peer is non-zero and falls
 * back to AllQuery's own test when peer is 0. Boxes are flattened per axis for the static native
 * call, with 2-D ones sent with zeros for the third axis.
 */
package co.paralleluniverse.spacebase.queries.c;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.c.NativeSpatialQuery;
import co.paralleluniverse.spacebase.queries.AllQuery;

import java.nio.ByteBuffer;

class NativeAllQuery extends AllQuery<Long> {
    private final long peer;

    public NativeAllQuery(long peer, int dim, ByteBuffer arg) {
        this.peer = peer;
    }

    @Override
    public boolean queryElement(AABB aabb, Long elem) {
        if (peer == 0)
            return super.queryElement(aabb, elem);

        final int dims = aabb.dims();
        if (dims == 2)
            return NativeSpatialQuery.nativeQueryElement(peer, 2, aabb.min(0), aabb.max(0), aabb.min(1), aabb.max(1), 0, 0, elem);
        else if (dims == 3)
            return NativeSpatialQuery.nativeQueryElement(peer, 3, aabb.min(0), aabb.max(0), aabb.min(1), aabb.max(1), aabb.min(2), aabb.max(2), elem);
        else
            throw new AssertionError("Unsupported AABB dimensions: " + dims);
    }
    
    @Override
    public String toString() {
        // Reports whether a native handle was supplied: peer 0 gives "not overriden".
        return super.toString() + (peer != 0 ? " overriden" : " not overriden");
    }
}
