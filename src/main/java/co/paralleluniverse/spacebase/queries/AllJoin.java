/*
 * Accepts every pair, whatever its bounds: both indexed-array forms, the single-box form and the
 * element test all return true. Nothing is pruned at the container or element level.
 */
package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.FastJoinQuery;
import co.paralleluniverse.spacebase.IndexedAABB;

/**
 * Joins every pair, whatever their bounds.
 */
public class AllJoin<T1, T2> implements FastJoinQuery<T1, T2> {
    @Override
    public boolean join(IndexedAABB aabbs1, int index1, IndexedAABB aabbs2, int index2) {
        return true;
    }

    @Override
    public boolean join(AABB aabb1, IndexedAABB aabbs2, int index2) {
        return true;
    }

    @Override
    public boolean join(AABB aabb1, AABB aabb2) {
        return true;
    }

    @Override
    public boolean joinElements(AABB aabb1, T1 elem1, AABB aabb2, T2 elem2) {
        return true;
    }

    @Override
    public String toString() {
        return super.toString() + " - ALL JOIN";
    }
}
