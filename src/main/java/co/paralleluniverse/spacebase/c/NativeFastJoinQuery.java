/*
 * A join query that tests boxes held in IndexedAABB arrays, or one AABB against an indexed entry.
 * Each box is unpacked into its per-axis min and max, giving the twelve doubles of the inherited
 * nativeJoin call. The two-AABB form comes from NativeSpatialJoinQuery, and these overloads add
 * the indexed forms.
 */
package co.paralleluniverse.spacebase.c;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.FastJoinQuery;
import co.paralleluniverse.spacebase.IndexedAABB;

class NativeFastJoinQuery extends NativeSpatialJoinQuery implements FastJoinQuery<Long, Long> {
    public NativeFastJoinQuery(long peer) {
        super(peer);
    }

    @Override
    public boolean join(IndexedAABB aabbs1, int index1, IndexedAABB aabbs2, int index2) {
        // The dimension is read from the first array alone and used for both boxes, so both must
        // share it.
        final int dims = aabbs1.dims();
        if (dims == 2) {
            // Example: a 2D entry spanning x 1..4 and y 2..5 is sent as 1, 4, 2, 5, 0, 0, with the
            // zeros filling the unused Z slots.
            return nativeJoin(
                peer,
                2,
                aabbs1.min(index1, 0), aabbs1.max(index1, 0), aabbs1.min(index1, 1), aabbs1.max(index1, 1), 0.0, 0.0,
                aabbs2.min(index2, 0), aabbs2.max(index2, 0), aabbs2.min(index2, 1), aabbs2.max(index2, 1), 0.0, 0.0
            );
        } else if (dims == 3) {
            return nativeJoin(
                peer,
                3,
                aabbs1.min(index1, 0), aabbs1.max(index1, 0), aabbs1.min(index1, 1), aabbs1.max(index1, 1), aabbs1.min(index1, 2), aabbs1.max(index1, 2),
                aabbs2.min(index2, 0), aabbs2.max(index2, 0), aabbs2.min(index2, 1), aabbs2.max(index2, 1), aabbs2.min(index2, 2), aabbs2.max(index2, 2)
            );
        } else {
            throw new AssertionError("Unsupported AABB dimensions: " + dims);
        }
    }

    @Override
    public boolean join(AABB aabb1, IndexedAABB aabbs2, int index2) {
        // Same layout as above, but the first box's bounds come directly from the AABB rather than
        // by index.
        final int dims = aabb1.dims();
        if (dims == 2) {
            return nativeJoin(
                peer,
                2,
                aabb1.min(0), aabb1.max(0), aabb1.min(1), aabb1.max(1), 0.0, 0.0,
                aabbs2.min(index2, 0), aabbs2.max(index2, 0), aabbs2.min(index2, 1), aabbs2.max(index2, 1), 0.0, 0.0
            );
        } else if (dims == 3) {
            return nativeJoin(
                peer,
                3,
                aabb1.min(0), aabb1.max(0), aabb1.min(1), aabb1.max(1), aabb1.min(2), aabb1.max(2),
                aabbs2.min(index2, 0), aabbs2.max(index2, 0), aabbs2.min(index2, 1), aabbs2.max(index2, 1), aabbs2.min(index2, 2), aabbs2.max(index2, 2)
            );
        } else {
            throw new AssertionError("Unsupported AABB dimensions: " + dims);
        }
    }
}
