package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.QueryResult;

public interface FastSpatialQuery<T> extends SpatialQuery<T> {
    /**
     * Adds a container query taking an IndexedAABB and a result limit.
     */
    public QueryResult queryContainer(IndexedAABB box, final int limit);
}
