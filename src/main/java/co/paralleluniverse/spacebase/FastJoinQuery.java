package co.paralleluniverse.spacebase;

/**
 * Adds container joins that read the bounds by index from a node.
 */
public interface FastJoinQuery<T1, T2> extends SpatialJoinQuery<T1, T2> {
    boolean join(IndexedAABB aabbs1, int index1, IndexedAABB aabbs2, int index2);

    boolean join(AABB aabb1, IndexedAABB aabbs2, int index2);
}
