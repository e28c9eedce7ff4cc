/*
 * Matches everything: both container checks answer ALL and every element check answers true, so
 * the whole world is selected without testing any box.
 */
package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.FastSpatialQuery;
import co.paralleluniverse.spacebase.IndexedAABB;

/**
 * Queries the entire spatial container, i.e. the whole world.
 *
 */
public class AllQuery<T> implements FastSpatialQuery<T> {
    @Override
    public QueryResult queryContainer(AABB aabb) {
        return QueryResult.ALL;
    }

    @Override
    public QueryResult queryContainer(IndexedAABB aabbs, int index) {
        return QueryResult.ALL;
    }

    @Override
    public boolean queryElement(AABB aabb, T elem) {
        return true;
    }

    /**
     * Appends a fixed tag to Object's default text.
     */
    public String toString() {
        return super.toString() + " - ALL QUERY";
    }
}
