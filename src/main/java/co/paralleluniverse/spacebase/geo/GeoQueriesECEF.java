package co.paralleluniverse.spacebase.geo;

import co.paralleluniverse.geodesy.Datum;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.SpatialJoinQuery;
import co.paralleluniverse.spacebase.SpatialQueries;
import co.paralleluniverse.spacebase.SpatialQuery;

/**
 * ECEF variants, where element boxes hold Earth-centered Cartesian coordinates in meters.
 */
public class GeoQueriesECEF {

    /**
     * Constructs a query that finds objects within a specified range of an AABB in ECEF coordinate space.
     *
     * @param datum   the datum over which this query is constructed (not used)
     * @param aabbECF the ECEF bounds around which the search is performed
     * @param range   the range of the search in meters.
     * @return the query
     */
    public static SpatialQuery<Object> georange(Datum datum, AABB aabbECF, double range) {
        // The datum is ignored; range applies directly to the ECEF coordinates, in meters.
        return SpatialQueries.range(aabbECF,range);
    }

    /**
     * Constructs a query over ECEF elements that finds objects intersecting a geographic area.
     *
     * @param datum   the datum over which this query is constructed
     * @param geoAABB a coordinates space AABB that holds the area to be searched in - latitude and longitude
     *                in degrees and altitude in meters.
     * @return the query
     */
    public static SpatialQuery<Object> intersectsGeo(Datum datum, AABB geoAABB) {
        return new ECEFIntersectsGeo(datum, geoAABB);
    }

    /**
     * Constructs a query that finds every two objects within a specifed distance from each other.
     *
     * @param datum    the datum over which this query is constructed (not used)
     * @param distance the maximal distance
     * @return the query
     */
    public static SpatialJoinQuery<Object, Object> geodistance(Datum datum, double distance) {
        // The datum is ignored; the distance applies directly to the ECEF coordinates.
        return SpatialQueries.distance(distance);
    }

}
