/*
 * Keeps pairs whose boxes overlap in every dimension. The array-against-array form checks each
 * dimension itself with AABB.isOverlap and returns at the first dimension without overlap. The
 * other forms pass the test to the intersects methods of the box or the indexed array.
 */
package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.FastJoinQuery;
import co.paralleluniverse.spacebase.IndexedAABB;

/**
 * Joins pairs whose boxes intersect; touching boxes intersect. Containers that don't intersect
 * can't hold intersecting elements.
 */
public class IntersectJoin<T1, T2> implements FastJoinQuery<T1, T2> {
    @Override
    public boolean join(IndexedAABB aabbs1, int index1, IndexedAABB aabbs2, int index2) {
        // The loop uses aabbs1's dimension count, so aabbs2 needs at least that many. For example,
        // [0,1]x[0,1] against [2,3]x[0,1] already returns false at d = 0.
        for (int d = 0; d < aabbs1.dims(); d++) {
            if (!AABB.isOverlap(aabbs1.min(index1, d), aabbs1.max(index1, d), aabbs2.min(index2, d), aabbs2.max(index2, d)))
                return false;
        }
        return true;
    }

    @Override
    public boolean join(AABB aabb1, IndexedAABB aabbs2, int index2) {
        return aabbs2.intersects(index2, aabb1);
    }

    @Override
    public boolean join(AABB aabb1, AABB aabb2) {
        return aabb1.intersects(aabb2);
    }

    @Override
    public boolean joinElements(AABB aabb1, T1 elem1, AABB aabb2, T2 elem2) {
        return aabb1.intersects(aabb2);
    }

    @Override
    public String toString() {
        return super.toString() + " - INTERSECT JOIN";
    }
}
