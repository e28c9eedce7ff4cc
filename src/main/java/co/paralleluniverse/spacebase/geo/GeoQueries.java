package co.paralleluniverse.spacebase.geo;

import co.paralleluniverse.geodesy.Datum;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.SpatialJoinQuery;
import co.paralleluniverse.spacebase.SpatialQuery;

/**
 * LAT, LNG and ALT index the three axes of a geographic AABB: latitude and longitude in degrees,
 * altitude in meters.
 */
public class GeoQueries {
    // eye-candy to define usage of array index points
    public static final int LAT = 0;
    public static final int LNG = 1;
    public static final int ALT = 2;

    /**
     * Constructs a query that finds objects within a specified range of a geographical area.
     *
     * @param datum the datum over which this query is constructed (usually Datums.WGS84)
     * @param aabb  the geographic area around which the search is performed
     * @param range the range of the search in meters.
     *
     * @return the query
     */
    public static SpatialQuery<Object> georange(Datum datum, AABB aabb, double range) {
        return new GeoRangeQuery<Object>(datum, aabb, range);
    }


    /**
     * Constructs a query that finds every two objects within a specifed distance from each other.
     *
     * @param datum    the datum over which this query is constructed
     * @param distance the maximal distance in meters; must not be negative
     *
     * @return the query
     */
    public static SpatialJoinQuery<Object, Object> geodistance(Datum datum, double distance) {
        // Negative distances are rejected before the join is built; zero is allowed.
        if (distance < 0)
            throw new IllegalArgumentException("distance is < 0");
        return new GeoDistanceJoin<Object, Object>(datum, distance);
    }

}
