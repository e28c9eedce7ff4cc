/*
 * Selects elements whose boxes come within a given distance of a reference box, comparing squared
 * distances so no square root is taken. queryContainer answers NONE when even the nearest gap
 * exceeds the range, ALL when the container's farthest point is still within it, and SOME
 * otherwise. queryElement applies the nearest-gap test to each element.
 */
package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.FastSpatialQuery;
import co.paralleluniverse.spacebase.IndexedAABB;

public class RangeQuery<T> implements FastSpatialQuery<T> {
    private final AABB aabb;
    private final double rangeSquared;

    public RangeQuery(AABB aabb, double range) {
        if (aabb == null)
            throw new NullPointerException("aabb is null");
        if (!aabb.isValid())
            throw new IllegalArgumentException("aabb is invalid: " + aabb);
        this.aabb = AABB.dup(aabb);
        // Only the square is kept, so a negative range acts like its magnitude: -3 and 3 both give
        // 9.
        this.rangeSquared = range * range;
    }

    @Override
    public final QueryResult queryContainer(AABB aabb) {
        if (aabb.distanceSquared(this.aabb) > rangeSquared)
            return QueryResult.NONE;
        if (maxDistanceSquared(this.aabb, aabb) <= rangeSquared)
            return QueryResult.ALL;
        return QueryResult.SOME;
    }

    @Override
    public final QueryResult queryContainer(IndexedAABB aabbs, int index) {
        if (aabbs.distanceSquared(index, aabb) > rangeSquared)
            return QueryResult.NONE;
        if (maxDistanceSquared(aabb, aabbs, index) <= rangeSquared)
            return QueryResult.ALL;
        return QueryResult.SOME;
    }

    @Override
    public boolean queryElement(AABB aabb, T elem) {
        // The boundary is inclusive: an element exactly at the range distance matches.
        return aabb.distanceSquared(this.aabb) <= rangeSquared;
    }

    public String toString() {
        // The square root recovers the range's magnitude for display.
        return super.toString() + " - RANGE QUERY: " + aabb + " - " + Math.sqrt(rangeSquared);
    }

    /**
     * Gives the squared distance from aabb1 to the farthest point of aabb2. The axes are
     * independent, so each axis's largest overhang is squared and the results are summed.
     */
    public double maxDistanceSquared(AABB aabb1, AABB aabb2) {
        double distanceSquared = 0.0;
        for (int d = 0; d < aabb1.dims(); d++) {
            final double axisDistance = maxDistance(aabb1.min(d), aabb1.max(d), aabb2.min(d), aabb2.max(d));
            distanceSquared += axisDistance * axisDistance;
        }
        return distanceSquared;
    }

    public double maxDistanceSquared(AABB aabb1, IndexedAABB aabbs, int index) {
        double distanceSquared = 0.0;
        for (int d = 0; d < aabb1.dims(); d++) {
            final double axisDistance = maxDistance(aabb1.min(d), aabb1.max(d), aabbs.min(index, d), aabbs.max(index, d));
            distanceSquared += axisDistance * axisDistance;
        }
        return distanceSquared;
    }

    /**
     * Largest amount by which [b2_lb, b2_ub] sticks out of [b1_lb, b1_ub] on one axis, or 0 when
     * it lies inside. For b1 = [0, 10] and b2 = [-3, 12], the overhangs are 2 above and 3 below,
     * so the result is 3.
     */
    static double maxDistance(double b1_lb, double b1_ub, double b2_lb, double b2_ub) {
        double d = 0.0;
        if (b2_ub > b1_ub)
            d = b2_ub - b1_ub;
        if (b2_lb < b1_lb)
            d = max(d, b1_lb - b2_lb);
        return d;
    }

    private static double min(double a, double b) {
        return a <= b ? a : b;
    }

    private static double max(double a, double b) {
        return a >= b ? a : b;
    }
}
