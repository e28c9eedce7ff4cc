package co.paralleluniverse.spacebase;

/**
 * Join predicate: join prunes pairs of containers by their bounds, and joinElements decides each
 * pair of elements.
 */
public interface SpatialJoinQuery<T1, T2> {
    /**
     * Whether elements under these two containers may be joined.
     */
    boolean join(AABB aabb1, AABB aabb2);

    boolean joinElements(AABB aabb1, T1 elem1, AABB aabb2, T2 elem2);
}
