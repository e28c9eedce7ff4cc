package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.QueryResult;

public interface FastSpatialQuery<T> extends SpatialQuery<T> {
    /**
     * Adds a container query taking the box at index of an IndexedAABB, such as a node's child.
     */
    public QueryResult queryContainer(IndexedAABB aabbs, int index);
}
