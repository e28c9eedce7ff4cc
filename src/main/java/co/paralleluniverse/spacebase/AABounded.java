package co.paralleluniverse.spacebase;

/**
 * Something with a box: a node, an element or an operation confined to a region.
 */
public interface AABounded {
    /**
     * Null when there are no bounds (an operation over the whole space).
     */
    AABB getAABB();
}
