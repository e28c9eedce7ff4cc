/*
 * Selects elements whose boxes enclose the reference box. The constructor rejects a null or
 * invalid box and keeps AABB.dup of it. A container passes as SOME only if its box encloses the
 * reference box, and never as ALL, so every element in a passing container is still checked by
 * queryElement.
 */
package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.FastSpatialQuery;
import co.paralleluniverse.spacebase.IndexedAABB;

/**
 * Uses an AABB to query for all elements that contain it.
 *
 */
public class ContainsQuery<T> implements FastSpatialQuery<T> {
    private final AABB aabb;

    /**
     * Creates a new contains query.
     *
     * @param aabb The reference AABB.
     */
    public ContainsQuery(AABB aabb) {
        if (aabb == null)
            throw new NullPointerException("aabb is null");
        if (!aabb.isValid())
            throw new IllegalArgumentException("aabb is invalid");
        this.aabb = AABB.dup(aabb);
    }

    @Override
    public QueryResult queryContainer(AABB aabb) {
        // As long as container boxes enclose their elements, a container that fails this test can
        // hold no match, which is why the answer is NONE.
        if (aabb.contains(this.aabb))
            return QueryResult.SOME;
        return QueryResult.NONE;
    }

    @Override
    public QueryResult queryContainer(IndexedAABB aabbs, int index) {
        if (aabbs.contains(index, aabb))
            return QueryResult.SOME;
        return QueryResult.NONE;
    }

    @Override
    public boolean queryElement(AABB aabb, T elem) {
        return aabb.contains(this.aabb);
    }

    public String toString() {
        return super.toString() + " - CONTAIN QUERY: " + aabb;
    }
}
