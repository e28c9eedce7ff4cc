/*
 * Pairs elements from two trees when GeoQueryHelper.distance over the datum between their boxes is
 * at most range meters. The three box-level overloads apply this test to indexed or plain boxes,
 * and joinElements applies it to element envelopes, ignoring the objects themselves.
 */
package co.paralleluniverse.spacebase.geo;

import co.paralleluniverse.geodesy.Datum;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.FastJoinQuery;
import co.paralleluniverse.spacebase.IndexedAABB;

/**
 * Joins elements of one tree with elements of a second tree whose geographic distance over the datum is within the
 * given range.
 */

public class GeoDistanceJoin<T1, T2> implements FastJoinQuery<T1, T2> {
    private final Datum datum;
    private final double range;

    public GeoDistanceJoin(Datum datum, double range) {
        this.datum = datum;
        this.range = range;
    }

    @Override
    public boolean join(IndexedAABB aabb1, int offset1, IndexedAABB aabb2, int offset2) {
        // A distance exactly equal to range still matches, so range 0 keeps only pairs at distance
        // 0.
        return GeoQueryHelper.distance(datum, aabb1, offset1, aabb2, offset2) <= range;
    }

    @Override
    public boolean join(AABB aabb1, IndexedAABB aabb2, int offset2) {
        return GeoQueryHelper.distance(datum, aabb1, aabb2, offset2) <= range;
    }

    @Override
    public boolean join(AABB aabb1, AABB aabb2) {
        return GeoQueryHelper.distance(datum, aabb1, aabb2) <= range;
    }

    @Override
    public boolean joinElements(AABB aabb1, T1 obj1, AABB aabb2, T2 obj2) {
        return GeoQueryHelper.distance(datum, aabb1, aabb2) <= range;
    }
}
