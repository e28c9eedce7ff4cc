/*
 * Selects elements whose boxes overlap the reference box, after the constructor rejects a null or
 * invalid box. A container is NONE when disjoint and ALL when the reference box wholly contains
 * it, since every element inside then overlaps it; otherwise it is SOME. Elements are kept when
 * their box intersects the reference box.
 */
package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.FastSpatialQuery;
import co.paralleluniverse.spacebase.IndexedAABB;

/**
 * Queries for all elements whose AABBs intersect the query AABB.
 *
 */
public class IntersectQuery<T> implements FastSpatialQuery<T> {
    private final AABB aabb;

    /**
     * Creates a new intersect query.
     *
     * @param aabb The reference AABB.
     */
    public IntersectQuery(AABB aabb) {
        if (aabb == null)
            throw new NullPointerException("aabb is null");
        if (!aabb.isValid())
            throw new IllegalArgumentException("aabb is invalid");
        this.aabb = AABB.dup(aabb);
    }

    @Override
    public final QueryResult queryContainer(AABB aabb) {
        if (!aabb.intersects(this.aabb))
            return QueryResult.NONE;
        if (this.aabb.contains(aabb))
            return QueryResult.ALL;
        return QueryResult.SOME;
    }

    @Override
    public final QueryResult queryContainer(IndexedAABB aabbs, int index) {
        // Same decision order as the AABB overload, asked of the box at index in aabbs instead of
        // a standalone AABB.
        if (!aabbs.intersects(index, aabb))
            return QueryResult.NONE;
        if (aabbs.contained(index, aabb))
            return QueryResult.ALL;
        return QueryResult.SOME;
    }

    @Override
    public boolean queryElement(AABB aabb, T elem) {
        return aabb.intersects(this.aabb);
    }

    public String toString() {
        return super.toString() + " - INTERSECT QUERY: " + aabb;
    }
}
