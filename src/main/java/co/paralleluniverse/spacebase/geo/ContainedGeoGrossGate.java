package co.paralleluniverse.spacebase.geo;

import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.geodesy.Datum;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.BoundedSpatialQuery;

/**
 * This is a fast approximate spatial query used to narrow down results by local bounding box. Elements completely inside the
 * box are matched, but not ones that are only partially overlapping.
 *
 * @param <T> the type of elements to which this query can be applied.
 */
public class ContainedGeoGrossGate<T> extends IntersectGeoGrossGate<T> implements BoundedSpatialQuery<T> {
    /**
     * Constructor allowing to query elements geographically around a geographic point.
     *
     * @param datum         the datum over which this query is constructed (usually Datums.WGS84)
     * @param nearLatLngAlt the geographic point around which the search is performed. AABB in the standard geographic notation
     *                      of latitude, longitude, altitude.
     * @param range         the range of the search in meters.
     */
    public ContainedGeoGrossGate(Datum datum, AABB nearLatLngAlt, double range) {
        super(datum, nearLatLngAlt, range);
    }

    /**
     * Exposes the parent's gate box as this query's bounds.
     */
    public AABB getBounds() {
        return getGate();
    }

    /**
     * An element matches only when the intersect test reports ALL, meaning its box lies fully
     * inside the gate. Any other result, including partial overlap, is rejected.
     */
    @Override
    public boolean queryElement(AABB aabb, T obj) {
        return (GeoQueryHelper.intersect(getGate(), aabb) == QueryResult.ALL); // efficient implementation of contains
    }

}
