/*
 * Selects elements whose boxes lie wholly inside the reference box. A container is NONE when it is
 * disjoint from that box, ALL when the box wholly contains it, and otherwise SOME for further
 * descent. Each element is finally kept only if the reference box contains its box.
 */
package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.FastSpatialQuery;
import co.paralleluniverse.spacebase.IndexedAABB;

/**
 * Uses an AABB to query for all elements fully contained in it.
 *
 */
public class ContainedQuery<T> extends AABBoundedQuery<T> implements FastSpatialQuery<T> {

    /**
     * Creates a new contained query.
     *
     * @param aabb The reference AABB.
     */
    public ContainedQuery(AABB aabb) {
        super(aabb);
    }

    @Override
    public final QueryResult queryContainer(AABB aabb) {
        // The disjoint test runs first, so containment is checked only for containers that touch
        // the query box.
        if (!aabb.intersects(this.aabb))
            return QueryResult.NONE;
        if (this.aabb.contains(aabb))
            return QueryResult.ALL;
        return QueryResult.SOME;
    }

    @Override
    public final QueryResult queryContainer(IndexedAABB aabbs, int index) {
        if (!aabbs.intersects(index, aabb))
            return QueryResult.NONE;
        if (aabbs.contained(index, aabb))
            return QueryResult.ALL;
        return QueryResult.SOME;
    }

    /**
     * Unlike queryContainer's SOME case, an element that merely intersects the query box fails
     * here.
     */
    @Override
    public boolean queryElement(AABB aabb, T elem) {
        return this.aabb.contains(aabb);
    }

    public String toString() {
        return super.toString() + " - CONTAINED QUERY: " + aabb;
    }
}
