package co.paralleluniverse.spacebase;

/**
 * A row of boxes read by index, such as a node's children bounds.
 */
public interface IndexedAABB {
    int dims();

    double min(int index, int dim);

    double max(int index, int dim);

    boolean intersects(int index, AABB aabb);

    /**
     * Whether the box at index lies inside aabb.
     */
    boolean contained(int index, AABB aabb);

    /**
     * Whether the box at index encloses aabb.
     */
    boolean contains(int index, AABB aabb);

    double distanceSquared(int index, AABB aabb);

    default double distanceSquared(int index, IndexedAABB other, int otherIndex) {
        return AABBArrays.distanceSquared(this, index, other, otherIndex);
    }
}
