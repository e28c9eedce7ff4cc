package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.FastSpatialQuery;
import co.paralleluniverse.spacebase.IndexedAABB;

/**
 * Queries for all elements whose AABB is equal to the query AABB.
 *
 */
public class EqualsQuery<T> extends AABBoundedQuery<T> implements FastSpatialQuery<T> {

    /**
     * Creates a new equals query with the given parameters.
     *
     * @param aabb The reference AABB.
     */
    public EqualsQuery(AABB aabb) {
        super(aabb);
    }

    @Override
    public final QueryResult queryContainer(AABB aabb) {
        // An element equal to the reference box lies inside its container, so that container must
        // contain the box. The answer is never ALL, since equality is decided per element.
        if (aabb.contains(this.aabb))
            return QueryResult.SOME;
        return QueryResult.NONE;
    }

    @Override
    public final QueryResult queryContainer(IndexedAABB aabbs, int index) {
        if (aabbs.contains(index, aabb))
            return QueryResult.SOME;
        return QueryResult.NONE;
    }

    @Override
    public boolean queryElement(AABB aabb, T elem) {
        // Matches only on exact equality as defined by AABB.equals.
        return aabb.equals(this.aabb);
    }

    public String toString() {
        return super.toString() + " - EQUALS QUERY: " + aabb;
    }
}
