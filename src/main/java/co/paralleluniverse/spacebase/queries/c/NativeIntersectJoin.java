/*
 * IntersectJoin over Long element pairs whose join test is delegated to native code when peer is
 * non-zero and to the inherited IntersectJoin logic when it is 0.
 */
package co.paralleluniverse.spacebase.queries.c;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.c.NativeSpatialJoinQuery;
import co.paralleluniverse.spacebase.queries.IntersectJoin;

import java.nio.ByteBuffer;

class NativeIntersectJoin extends IntersectJoin<Long, Long> {
    private final long peer;

    public NativeIntersectJoin(long peer, int dim, ByteBuffer arg) {
        this.peer = peer;
    }

    @Override
    public boolean joinElements(AABB aabb1, Long elem1, AABB aabb2, Long elem2) {
        // peer 0 means no native handle is present.
        if (peer == 0)
            return super.joinElements(aabb1, elem1, aabb2, elem2);

        // Both boxes are flattened per axis; aabb2 is read for as many axes as aabb1 has, and 2-D
        // boxes get zeros for the third axis.
        final int dims = aabb1.dims();
        if (dims == 2)
            return NativeSpatialJoinQuery.nativeJoinElements(peer, 2, aabb1.min(0), aabb1.max(0), aabb1.min(1), aabb1.max(1), 0, 0, elem1, aabb2.min(0), aabb2.max(0), aabb2.min(1), aabb2.max(1), 0, 0, elem2);
        else if (dims == 3)
            return NativeSpatialJoinQuery.nativeJoinElements(peer, 3, aabb1.min(0), aabb1.max(0), aabb1.min(1), aabb1.max(1), aabb1.min(2), aabb1.max(2), elem1, aabb2.min(0), aabb2.max(0), aabb2.min(1), aabb2.max(1), aabb2.min(2), aabb2.max(2), elem2);
        else
            throw new AssertionError("Unsupported AABB dimensions: " + dims);
    }
    
    @Override
    public String toString() {
        // The suffix tells whether the native join test is in use.
        return super.toString() + (peer != 0 ? " overriden" : " not overriden");
    }
}
