/*
 * Static helpers that treat dimension 0 as latitude, dimension 1 as longitude and an optional
 * dimension 2 as altitude, all held in boxes. They grow a box by a distance into a coarse query
 * gate, classify how another box relates to a gate, and measure the gap between two boxes using a
 * Datum. Each public overload reads bounds from either a standalone AABB or one slot of an
 * IndexedAABB, then forwards them to a private scalar version, so every input shape shares one
 * computation. Intersection runs per axis, through intersectLat and intersectLng, and combine
 * merges the two results before altitude is checked. Every method is static and no state is kept.
 */
package co.paralleluniverse.spacebase.geo;

import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.geodesy.Datum;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.IndexedAABB;
import co.paralleluniverse.spacebase.MutableAABB;

import static co.paralleluniverse.geodesy.Spherical.destEast;
import static co.paralleluniverse.geodesy.Spherical.destNorth;
import static java.lang.Math.abs;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

class GeoQueryHelper {
    public static double latitude(double lat) {
        if (lat > 90.0 || lat < -90.0)
            throw new IllegalArgumentException("Latitude exceeds legal values");
        return lat;
    }

    public static double longitude(double lng) {
        if (lng > 180.0 || lng < -180.0)
            throw new IllegalArgumentException("Longitude " + lng + " exceeds legal values");
        // keep the upper bound just below +180
        if (lng == 180.0)
            lng = 179.9999999999;
        return lng;
    }

    /**
     * Latitude and longitude are widened by range through conatainingRect, while altitude is
     * simply moved by range in each direction, so altitude must use the same unit as range. For
     * example, altitude 100..200 with range 50 becomes 50..250.
     */
    static AABB expand(Datum datum, double range, final AABB gate) {
        final MutableAABB aabb = conatainingRect(datum, gate.dims(), range, gate.min(0), gate.max(0), gate.min(1), gate.max(1));
        if (gate.dims() > 2) {
            aabb.min(2, gate.min(2) - range);
            aabb.max(2, gate.max(2) + range);
        }
        return aabb;
    }

    /**
     * Same widening as the AABB overload, reading the bounds of slot gateIndex in gate.
     */
    static AABB expand(Datum datum, double range, final IndexedAABB gate, final int gateIndex) {
        final MutableAABB aabb = conatainingRect(datum, gate.dims(), range, gate.min(gateIndex, 0), gate.max(gateIndex, 0), gate.min(gateIndex, 1), gate.max(gateIndex, 1));
        if (gate.dims() > 2) {
            aabb.min(2, gate.min(gateIndex, 2) - range);
            aabb.max(2, gate.max(gateIndex, 2) + range);
        }
        return aabb;
    }

    /**
     * The southern edge is moved south and the northern edge north by range along the meridian,
     * starting from each edge's meridian distance M. The longitude width is derived once, at the
     * edge latitude farther from the equator, and is added on both sides. Longitudes may end up
     * outside -180..180, for example 170..175 widened by 15 degrees gives 155..190, which
     * intersectLng accepts as a range that wraps past the meridian.
     */
    private static MutableAABB conatainingRect(Datum datum, int dim, double range, double minLat0, double maxLat0, double minLng0, double maxLng0) {
        // incrementing the latitude is easy, because it is independent of longitude:
        final double M_min = datum.getM(toRadians(minLat0)); // meridian distance of mininum latitude
        final double minLat1 = toDegrees(destNorth(M_min, -range, toRadians(minLat0))); // this lat is minimal possible
        final double M_max = datum.getM(toRadians(maxLat0));
        final double maxLat1 = toDegrees(destNorth(M_max, range, toRadians(maxLat0)));

        // this is a bit more complicated, because it depends on the latitude at which the longitudinal increment "happens"
        // Our reference for increment is the largest absolute latitude
        final double lat = (abs(minLat0) > abs(maxLat0)) ? minLat0 : maxLat0;
        // destEast starts at longitude 0.0, so its result, converted to degrees, is a longitude
        // width rather than a position.
        final double N = datum.getN(toRadians(lat));
        final double dLng = toDegrees(destEast(N, range, toRadians(lat), 0.0));
        double minLng1 = minLng0 - dLng;
        double maxLng1 = maxLng0 + dLng;
        // Clamping happens only when both ends pass the ±180 meridian. If just one end passes, the
        // range is kept unclamped so that intersectLng can handle the wrap.
        if (minLng1 <= -180.0 && maxLng1 >= 180.0) {
            // whole world in longitudinal direction
            minLng1 = longitude(-180.0);
            maxLng1 = longitude(180.0);
        }
        // The new box takes the full dimension count of the input, so expand can then fill in the
        // altitude slot when dims exceeds 2.
        final MutableAABB gate = AABB.create(dim);
        gate.min(0, minLat1);
        gate.max(0, maxLat1);
        gate.min(1, minLng1);
        gate.max(1, maxLng1);
        return gate;
    }

    /**
     * The result describes aabb2 relative to aabb1: NONE when they are disjoint, ALL when aabb2
     * lies entirely inside aabb1, and SOME otherwise. Only aabb1.dims() decides whether altitude
     * is compared.
     */
    static QueryResult intersect(final AABB aabb1, final AABB aabb2) {
        if (aabb1.dims() > 2)
            return intersect(aabb1.min(0), aabb1.max(0), aabb1.min(1), aabb1.max(1), aabb1.min(2), aabb1.max(2),
                             aabb2.min(0), aabb2.max(0), aabb2.min(1), aabb2.max(1), aabb2.min(2), aabb2.max(2));
        else
            return intersect(aabb1.min(0), aabb1.max(0), aabb1.min(1), aabb1.max(1),
                             aabb2.min(0), aabb2.max(0), aabb2.min(1), aabb2.max(1));
    }

    static QueryResult intersect(final AABB aabb1, IndexedAABB aabbs2, int index2) {
        if (aabb1.dims() > 2)
            return intersect(aabb1.min(0), aabb1.max(0), aabb1.min(1), aabb1.max(1), aabb1.min(2), aabb1.max(2),
                             aabbs2.min(index2, 0), aabbs2.max(index2, 0), aabbs2.min(index2, 1), aabbs2.max(index2, 1), aabbs2.min(index2, 2), aabbs2.max(index2, 2));
        else
            return intersect(aabb1.min(0), aabb1.max(0), aabb1.min(1), aabb1.max(1),
                             aabbs2.min(index2, 0), aabbs2.max(index2, 0), aabbs2.min(index2, 1), aabbs2.max(index2, 1));
    }

    static QueryResult intersect(IndexedAABB aabbs1, int index1, IndexedAABB aabbs2, int index2) {
        if (aabbs1.dims() > 2)
            return intersect(aabbs1.min(index1, 0), aabbs1.max(index1, 0), aabbs1.min(index1, 1), aabbs1.max(index1, 1), aabbs1.min(index1, 2), aabbs1.max(index1, 2),
                             aabbs2.min(index2, 0), aabbs2.max(index2, 0), aabbs2.min(index2, 1), aabbs2.max(index2, 1), aabbs2.min(index2, 2), aabbs2.max(index2, 2));
        else
            return intersect(aabbs1.min(index1, 0), aabbs1.max(index1, 0), aabbs1.min(index1, 1), aabbs1.max(index1, 1),
                             aabbs2.min(index2, 0), aabbs2.max(index2, 0), aabbs2.min(index2, 1), aabbs2.max(index2, 1));
    }

    /**
     * The 2D result is computed first, and altitude can only lower it. SOME survives only if the
     * altitude ranges overlap, and ALL survives only if box 2's altitude range lies within box
     * 1's; otherwise ALL drops to SOME.
     */
    private static QueryResult intersect(final double minLat1, final double maxLat1, final double minLng1, final double maxLng1, final double minAlt1, final double maxAlt1,
            final double minLat2, final double maxLat2, final double minLng2, final double maxLng2, final double minAlt2, final double maxAlt2) {
        switch (intersect(minLat1, maxLat1, minLng1, maxLng1, minLat2, maxLat2, minLng2, maxLng2)) {
            case NONE:
                return QueryResult.NONE;
            case SOME:
                return isOverlap(minAlt1, maxAlt1, minAlt2, maxAlt2) ? QueryResult.SOME : QueryResult.NONE;
            case ALL:
                return isOverlap(minAlt1, maxAlt1, minAlt2, maxAlt2) ? (isContained(minAlt1, maxAlt1, minAlt2, maxAlt2) ? QueryResult.ALL : QueryResult.SOME) : QueryResult.NONE;
            default:
                throw new AssertionError();
        }
    }

    /**
     * Because of the short-circuit &&, intersectLng runs only after the latitudes are found to
     * overlap. combine then returns ALL only when both axes report ALL.
     */
    private static QueryResult intersect(final double minLat1, final double maxLat1, final double minLng1, final double maxLng1,
            final double minLat2, final double maxLat2, final double minLng2, final double maxLng2) {
        QueryResult rlat, rlng;
        if ((rlat = intersectLat(minLat1, maxLat1, minLat2, maxLat2)) != QueryResult.NONE
                && (rlng = intersectLng(minLng1, maxLng1, minLng2, maxLng2)) != QueryResult.NONE)
            return combine(rlat, rlng);
        return QueryResult.NONE;
    }

    /**
     * For 2D boxes, both altitudes are passed as 0.0, so the altitude step picks alt1 = alt2 = 0
     * and adds no vertical gap.
     */
    static double distance(Datum datum, AABB aabb1, AABB aabb2) {
        if (aabb1.dims() > 2)
            return distance(datum, aabb1.min(0), aabb1.max(0), aabb1.min(1), aabb1.max(1), aabb1.min(2), aabb1.max(2),
                            aabb2.min(0), aabb2.max(0), aabb2.min(1), aabb2.max(1), aabb2.min(2), aabb2.max(2));
        else
            return distance(datum, aabb1.min(0), aabb1.max(0), aabb1.min(1), aabb1.max(1), 0.0, 0.0,
                            aabb2.min(0), aabb2.max(0), aabb2.min(1), aabb2.max(1), 0.0, 0.0);
    }

    static double distance(Datum datum, AABB aabb1, IndexedAABB aabbs2, int index2) {
        if (aabb1.dims() > 2)
            return distance(datum, aabb1.min(0), aabb1.max(0), aabb1.min(1), aabb1.max(1), aabb1.min(2), aabb1.max(2),
                            aabbs2.min(index2, 0), aabbs2.max(index2, 0), aabbs2.min(index2, 1), aabbs2.max(index2, 1), aabbs2.min(index2, 2), aabbs2.max(index2, 2));
        else
            return distance(datum, aabb1.min(0), aabb1.max(0), aabb1.min(1), aabb1.max(1), 0.0, 0.0,
                            aabbs2.min(index2, 0), aabbs2.max(index2, 0), aabbs2.min(index2, 1), aabbs2.max(index2, 1), 0.0, 0.0);
    }

    static double distance(Datum datum, IndexedAABB aabbs1, int index1, IndexedAABB aabbs2, int index2) {
        if (aabbs1.dims() > 2)
            return distance(datum, aabbs1.min(index1, 0), aabbs1.max(index1, 0), aabbs1.min(index1, 1), aabbs1.max(index1, 1), aabbs1.min(index1, 2), aabbs1.max(index1, 2),
                            aabbs2.min(index2, 0), aabbs2.max(index2, 0), aabbs2.min(index2, 1), aabbs2.max(index2, 1), aabbs2.min(index2, 2), aabbs2.max(index2, 2));
        else
            return distance(datum, aabbs1.min(index1, 0), aabbs1.max(index1, 0), aabbs1.min(index1, 1), aabbs1.max(index1, 1), 0.0, 0.0,
                            aabbs2.min(index2, 0), aabbs2.max(index2, 0), aabbs2.min(index2, 1), aabbs2.max(index2, 1), 0.0, 0.0);
    }

    /**
     * Returns the smallest separation between two boxes. It first picks the nearest pair of
     * altitudes, alt1 from box 1 and alt2 from box 2, and then uses one of three cases. With a
     * latitude gap and overlapping longitudes, it measures along the meridian. With a latitude gap
     * and disjoint longitudes, it takes the shorter of two corner-to-corner distances. With
     * overlapping latitudes, it takes an east-west distance, or just the altitude difference when
     * longitudes overlap as well.
     */
    private static double distance(Datum datum, final double minLat1, final double maxLat1, final double minLng1, final double maxLng1, final double minAlt1, final double maxAlt1,
            final double minLat2, final double maxLat2, final double minLng2, final double maxLng2, final double minAlt2, final double maxAlt2) {
        // 1) sort the altitudes
        final double alt1, alt2;
        // Box 2 lies above box 1. For example, box 1 at altitude 0..10 and box 2 at 20..30 give
        // alt1 = 10 and alt2 = 20.
        if (minAlt2 >= maxAlt1) {
            alt1 = maxAlt1;
            alt2 = minAlt2;
        } else if (maxAlt2 <= minAlt1) {
            // Box 2 lies below box 1, so box 1's floor is paired with box 2's ceiling.
            alt1 = minAlt1;
            alt2 = maxAlt2;
        } else if (minAlt2 >= minAlt1) {
            // The altitude ranges overlap and box 2 starts inside box 1, so a shared altitude
            // exists. For example, 0..10 against 5..30 gives 5 for both.
            alt1 = minAlt2;
            alt2 = alt1;
        } else {
            assert minAlt2 < minAlt1;
            // The ranges overlap and box 2 starts lower, so box 1's floor lies inside box 2 and
            // serves as the shared altitude.
            alt1 = minAlt1;
            alt2 = alt1;
        }

        // 2) check intersection
        boolean box2North;
        // box2North records whether box 2 lies north of box 1. The non-short-circuit | still
        // evaluates the south test.
        if ((box2North = (minLat2 > maxLat1)) | (maxLat2 < minLat1)) {
            // latitude gap exists
            if (intersectLng(minLng1, maxLng1, minLng2, maxLng2) != QueryResult.NONE) {
                // same longitudinal band
                if (minLat2 > maxLat1)
                    return abs(datum.distanceNorth(toRadians(maxLat1), alt1, toRadians(minLat2), alt2));
                else
                    return abs(datum.distanceNorth(toRadians(minLat1), alt1, toRadians(maxLat2), alt2));
            } else {
                // first: latitudinal gap...
                final double lat1, lat2;
                // The facing latitude edges are used: box 1's north edge with box 2's south edge
                // when box 2 is north, and the reverse otherwise. The longitudes are then paired
                // as box 1's east edge with box 2's west edge, and box 1's west edge with box 2's
                // east edge.
                if (box2North) {
                    lat1 = maxLat1;
                    lat2 = minLat2;
                } else {
                    lat1 = minLat1;
                    lat2 = maxLat2;
                }
                // then: lngitudinal gap, measured both ways round, so boxes either side of the 180
                // degree meridian are as near as they are
                return Math.min(datum.distance(toRadians(lat1), toRadians(maxLng1), alt1, toRadians(lat2), toRadians(minLng2), alt2),
                        datum.distance(toRadians(lat1), toRadians(minLng1), alt1, toRadians(lat2), toRadians(maxLng2), alt2));
            }
        } else {
            // no latitude gap exists

            // find biggest INTERSECTING latitude: the larger |lat| of the overlap's two ends
            final double maxAbsIntersectingLat = Math.max(abs(Math.max(minLat1, minLat2)), abs(Math.min(maxLat1, maxLat2)));
            // and look at longitude gap
            if (minLng2 > maxLng1 | maxLng2 < minLng1) {
                // With latitudes overlapping, only the east-west gap is measured, along the
                // latitude chosen above, both ways round as above.
                return Math.min(abs(datum.distanceEast(toRadians(maxAbsIntersectingLat), toRadians(maxLng1), alt1, toRadians(minLng2), alt2)),
                        abs(datum.distanceEast(toRadians(maxAbsIntersectingLat), toRadians(minLng1), alt1, toRadians(maxLng2), alt2)));
            } else {
                // longitude overlap too...
                return abs(alt2 - alt1);
            }
        }
    }

    /**
     * NONE on either side wins. ALL on the first side defers to the second. Every other case gives
     * SOME, so (SOME, ALL) yields SOME.
     */
    private static QueryResult combine(QueryResult r1, QueryResult r2) {
        if (r1 == QueryResult.NONE | r2 == QueryResult.NONE)
            return QueryResult.NONE;
        else if (r1 == QueryResult.ALL)
            return r2;
        return QueryResult.SOME;
    }

    /**
     * Latitude does not wrap, so plain closed-interval overlap and containment decide the result.
     */
    private static QueryResult intersectLat(final double minLat1, final double maxLat1, final double minLat2, final double maxLat2) {
        if (!isOverlap(minLat1, maxLat1, minLat2, maxLat2))
            return QueryResult.NONE;
        else if (isContained(minLat1, maxLat1, minLat2, maxLat2))
            return QueryResult.ALL;
        return QueryResult.SOME;
    }

    /**
     * Only the first range is checked for passing ±180. When it does, box 2 is tested against the
     * part inside the map and, separately, against the wrapped part shifted by 360. For example,
     * -190..-170 covers -180..-170 and also 170..180, so box 2 at 175..178 fails the first test
     * but gives ALL in the second.
     */
    private static QueryResult intersectLng(final double minLng1, final double maxLng1, final double minLng2, final double maxLng2) {
        // longitude has a discontinuity so...
        // first range extends below -180
        if (minLng1 < -180.0) {
            // This is the in-map part, -180..maxLng1. Box 2 starting at or before maxLng1 touches
            // it, and gives ALL if it also ends by maxLng1.
            if (minLng2 <= maxLng1) {
                if (maxLng2 <= maxLng1)
                    return QueryResult.ALL;
                else
                    return QueryResult.SOME;
            }
            // This is the wrapped part, minLng1 + 360 up to 180. Box 2 reaching it touches it, and
            // gives ALL if it also starts inside it.
            if (maxLng2 >= minLng1 + 360.0) {
                if (minLng2 >= minLng1 + 360.0)
                    return QueryResult.ALL;
                else
                    return QueryResult.SOME;
            }
        }
        // first range extends above +180
        else if (maxLng1 > 180.0) {
            // Mirror case. For example, 170..190 covers 170..180 and, shifted by 360, -180..-170.
            // This line tests box 2 against the in-map part starting at minLng1.
            if (maxLng2 >= minLng1) {
                if (minLng2 >= minLng1)
                    return QueryResult.ALL;
                else
                    return QueryResult.SOME;
            }
            // This tests box 2 against the wrapped part, -180 up to maxLng1 - 360.
            if (minLng2 <= maxLng1 - 360.0) {
                if (maxLng2 <= maxLng1 - 360.0)
                    return QueryResult.ALL;
                else
                    return QueryResult.SOME;
            }
        } // normal case nothing crosses +180/-180
        else {
            // The first range lies within -180..180: it is disjoint if box 2 ends before it or
            // starts after it, ALL if box 2 fits inside it, and otherwise SOME.
            if (maxLng2 < minLng1)
                return QueryResult.NONE;
            else if (minLng2 > maxLng1)
                return QueryResult.NONE;
            else if (minLng2 >= minLng1 && maxLng2 <= maxLng1)
                return QueryResult.ALL;
            else
                return QueryResult.SOME;
        }
        // Reached only when a wrapping first range misses both of its parts.
        return QueryResult.NONE;
    }

    /**
     * Intervals are closed, so touching endpoints count as overlap: 0..1 and 1..2 overlap.
     */
    private static boolean isOverlap(final double b1_lb, final double b1_ub, final double b2_lb, final double b2_ub) {
        return !(b1_ub < b2_lb | b2_ub < b1_lb);
    }

    private static boolean isContained(final double b1_lb, final double b1_ub, final double b2_lb, final double b2_ub) {
        // Tests whether interval 2 lies inside interval 1, with equal bounds counting as inside.
        return b2_lb >= b1_lb & b2_ub <= b1_ub;
    }
}
