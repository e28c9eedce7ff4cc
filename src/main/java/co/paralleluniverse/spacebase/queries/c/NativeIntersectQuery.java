/*
 * IntersectQuery over Long elements whose box is decoded from arg and whose per-element test runs
 * in native code when peer is non-zero.
 */
package co.paralleluniverse.spacebase.queries.c;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.c.NativeSpatialQuery;
import co.paralleluniverse.spacebase.c.Util;
import co.paralleluniverse.spacebase.queries.IntersectQuery;

import java.nio.ByteBuffer;

class NativeIntersectQuery extends IntersectQuery<Long> {
    private final long peer;

    public NativeIntersectQuery(long peer, int dim, ByteBuffer arg) {
        // Util.getAABB consumes 16 bytes per dimension from arg and switches arg to native byte
        // order.
        super(Util.getAABB(dim, arg));
        this.peer = peer;
    }

    @Override
    public boolean queryElement(AABB aabb, Long elem) {
        // A peer of 0 falls back to the inherited IntersectQuery test.
        if (peer == 0)
            return super.queryElement(aabb, elem);
        
        final int dims = aabb.dims();
        // A 2-D box is sent with 0, 0 as its third-axis bounds; boxes of any other size than 2 or
        // 3 throw.
        if (dims == 2)
            return NativeSpatialQuery.nativeQueryElement(peer, 2, aabb.min(0), aabb.max(0), aabb.min(1), aabb.max(1), 0, 0, elem);
        else if (dims == 3)
            return NativeSpatialQuery.nativeQueryElement(peer, 3, aabb.min(0), aabb.max(0), aabb.min(1), aabb.max(1), aabb.min(2), aabb.max(2), elem);
        else
            throw new AssertionError("Unsupported AABB dimensions: " + dims);
    }
    
    @Override
    public String toString() {
        return super.toString() + (peer != 0 ? " overriden" : " not overriden");
    }
}
