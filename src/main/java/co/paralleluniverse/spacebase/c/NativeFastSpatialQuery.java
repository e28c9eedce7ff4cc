/*
 * An unbounded native query that adds container queries on IndexedAABB entries. It passes the
 * entry's bounds flat to the inherited native call and converts the reply with toResult. It
 * mirrors NativeFastBoundedQuery but has no bounds of its own.
 */
package co.paralleluniverse.spacebase.c;

import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.spacebase.FastSpatialQuery;
import co.paralleluniverse.spacebase.IndexedAABB;

class NativeFastSpatialQuery extends NativeSpatialQuery implements FastSpatialQuery<Long> {
    
    public NativeFastSpatialQuery(long peer) {
        super(peer);
    }

    @Override
    public QueryResult queryContainer(IndexedAABB aabbs, int index) {
        final int dims = aabbs.dims();
        if(dims == 2) {
            // The integer zeros widen to 0.0 and fill the unused Z bounds of a 2D entry.
            return toResult(nativeQueryContainer(
                peer, 
                2, 
                aabbs.min(index, 0), aabbs.max(index, 0), aabbs.min(index, 1), aabbs.max(index, 1), 0, 0));
        } else if(dims == 3) {
            return toResult(nativeQueryContainer(
                peer, 
                3, 
                aabbs.min(index, 0), aabbs.max(index, 0), aabbs.min(index, 1), aabbs.max(index, 1), aabbs.min(index, 2), aabbs.max(index, 2)));
        } else
            throw new AssertionError("Unsupported AABB dimensions: " + dims);
    }
}
