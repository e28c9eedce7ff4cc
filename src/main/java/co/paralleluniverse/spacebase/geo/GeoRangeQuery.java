package co.paralleluniverse.spacebase.geo;

import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.geodesy.Datum;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.IndexedAABB;

/**
 * A 'fast' query returning all elements within a geographic range (the bubble) centered at a point or intersecting a geographic rectangle.
 *
 * @param <T> element's type.
 */
public class GeoRangeQuery<T> extends IntersectGeoGrossGate<T> {
    private final Datum datum;
    private final AABB aabb;
    private final double range;
    private final boolean point;

    /**
     * Returns all poits within the given range from the given box.
     *
     * @param datum The datum used for distance computations.
     * @param aabb The point or box around which the search takes place.
     * @param range The distance [m] from the box within which to return data.
     */
    public GeoRangeQuery(Datum datum, AABB aabb, double range) {
        // Java requires the super call first, so the gate is built from datum before the null
        // check below runs.
        super(datum, aabb, range);
        if (datum == null)
            throw new NullPointerException("datum is null");
        this.datum = datum;
        this.aabb = AABB.dup(aabb);
        this.range = range;
        point = aabb.min(0) == aabb.max(0) && aabb.min(1) == aabb.max(1);
    }

    @Override
    public String toString() {
        return super.toString() + " - GEO RANGE QUERY: " + aabb + " - " + range;
    }

    /**
     * Queries the container for some elements.
     */
    @Override
    public QueryResult queryContainer(IndexedAABB aabbs, int index) {
        // The expanded gate rejects quickly. Passing it alone proves nothing about the exact
        // range, since the gate's corners lie farther than range.
        final QueryResult coarseResult = super.queryContainer(aabbs, index);
        if (coarseResult == QueryResult.NONE)
            return QueryResult.NONE;
        else if (aabbs.contained(index, aabb))
            return QueryResult.ALL;
        else {
            // A box within range is only partly accepted: SOME makes the caller look at its
            // entries, because some may still lie beyond range.
            return (GeoQueryHelper.distance(datum, aabb, aabbs, index) <= range) ? QueryResult.SOME : QueryResult.NONE;
        }
    }

    /**
     * Queries the container for some elements.
     */
    @Override
    public QueryResult queryContainer(AABB aabb) {
        final QueryResult coarseResult = super.queryContainer(aabb);
        if (coarseResult == QueryResult.NONE)
            return QueryResult.NONE;
        else if (this.aabb.contains(aabb))
            return QueryResult.ALL;
        else {
            return (GeoQueryHelper.distance(datum, this.aabb, aabb) <= range) ? QueryResult.SOME : QueryResult.NONE;
        }
    }

    @Override
    public boolean queryElement(AABB aabb, T elem) {
        // Exact test only, with no gate check. An element exactly at range is included.
        return (GeoQueryHelper.distance(datum, this.aabb, aabb) <= range);
    }

    public double getRange() {
        return range;
    }

    public AABB getAABB() {
        return aabb;
    }

    public Datum getDatum() {
        return datum;
    }
}
