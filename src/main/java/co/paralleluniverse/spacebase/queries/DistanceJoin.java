/*
 * Keeps pairs whose boxes are within a fixed distance. Each test compares the boxes' squared
 * distance with the stored squared limit, so no square root is taken per test. All four forms,
 * whether two array slots, a box against a slot or two plain boxes, use the same inclusive bound.
 */
package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.FastJoinQuery;
import co.paralleluniverse.spacebase.IndexedAABB;

/**
 * Joins pairs whose boxes are at most the given distance apart (nearest points). Containers
 * farther apart can't hold such a pair.
 */
public class DistanceJoin<T1, T2> implements FastJoinQuery<T1, T2> {
    private final double distanceSquared;

    public DistanceJoin(double distance) {
        // The distance is squared once here, so a negative distance works as its absolute value:
        // -2 stores 4, just as 2 does.
        this.distanceSquared = distance * distance;
    }

    @Override
    public boolean join(IndexedAABB aabbs1, int index1, IndexedAABB aabbs2, int index2) {
        return aabbs1.distanceSquared(index1, aabbs2, index2) <= distanceSquared;
    }

    @Override
    public boolean join(AABB aabb1, IndexedAABB aabbs2, int index2) {
        return aabbs2.distanceSquared(index2, aabb1) <= distanceSquared;
    }

    @Override
    public boolean join(AABB aabb1, AABB aabb2) {
        return aabb1.distanceSquared(aabb2) <= distanceSquared;
    }

    @Override
    public boolean joinElements(AABB aabb1, T1 elem1, AABB aabb2, T2 elem2) {
        return aabb1.distanceSquared(aabb2) <= distanceSquared;
    }

    @Override
    public String toString() {
        return super.toString() + " - DISTANCE JOIN: " + Math.sqrt(distanceSquared);
    }
}
