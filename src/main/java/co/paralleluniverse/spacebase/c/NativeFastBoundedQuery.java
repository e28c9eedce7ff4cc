/*
 * A bounded native query that also answers container queries straight from an IndexedAABB entry,
 * without building an AABB object. It reads the entry's min and max on each axis, passes them flat
 * to the inherited native container call, and converts the reply with toResult.
 */
package co.paralleluniverse.spacebase.c;

import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.spacebase.FastSpatialQuery;
import co.paralleluniverse.spacebase.IndexedAABB;

class NativeFastBoundedQuery extends NativeBoundedSpatialQuery implements FastSpatialQuery<Long> {

    public NativeFastBoundedQuery(long peer) {
        super(peer);
    }

    @Override
    public QueryResult queryContainer(IndexedAABB aabbs, int index) {
        final int dims = aabbs.dims();
        // A 2D entry sends zeros for the Z bounds, so one native signature serves both dimensions.
        if (dims == 2) {
            return toResult(nativeQueryContainer(
                peer,
                2,
                aabbs.min(index, 0), aabbs.max(index, 0), aabbs.min(index, 1), aabbs.max(index, 1), 0.0, 0.0
            ));
        } else if (dims == 3) {
            return toResult(nativeQueryContainer(
                peer,
                3,
                aabbs.min(index, 0), aabbs.max(index, 0), aabbs.min(index, 1), aabbs.max(index, 1), aabbs.min(index, 2), aabbs.max(index, 2)
            ));
        } else {
            // Only 2D and 3D boxes have a native form.
            throw new AssertionError("Unsupported AABB dimensions: " + dims);
        }
    }
}
