/*
 * Matches elements indexed by ECEF boxes against a geographic box of latitude and longitude in
 * degrees and altitude in meters. At construction the geographic box is checked, cut at the
 * equator and at multiples of 90 degrees longitude, and each piece is bounded in ECEF. The union
 * of those pieces and two squared radius limits form outOfRange, a cheap rejection test. Boxes
 * that pass it are converted back to a geographic box and compared with the query box through
 * GeoQueryHelper.intersect, and element boxes that pass it but exceed 10 km on an axis make
 * queryElement throw.
 */
package co.paralleluniverse.spacebase.geo;

import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.geodesy.Datum;
import co.paralleluniverse.geodesy.GeoLocation;
import co.paralleluniverse.geodesy.vector.ECEFLocation;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.MutableAABB;
import co.paralleluniverse.spacebase.SpatialQuery;

import java.util.ArrayList;
import java.util.List;

class ECEFIntersectsGeo implements SpatialQuery<Object> {
    /**
     * Edge length in meters above which queryElement throws, e.g. an element box 12000 m wide in
     * Y.
     */
    private static final int LARGE_ECF_AABBS_THRESHOLD_METERS = 10 * 1000;
    private final Datum datum;
    private final AABB geoAABB;
    /**
     * Union of fineBoundsECF, the first and coarsest rejection test.
     */
    private final AABB unionedBoundsECF;
    /**
     * Per-piece ECEF boxes; when there is more than one, a candidate must overlap at least one of
     * them.
     */
    private final List<AABB> fineBoundsECF;
    private final double maxNormSqr;
    private final double minNormSqr;

    public ECEFIntersectsGeo(Datum datum, AABB geoAABB) {
        validateGeoAABB(geoAABB);
        this.fineBoundsECF = findECFboundsOfGeo(datum, geoAABB, new ArrayList<AABB>());
        this.unionedBoundsECF = AABB.union(fineBoundsECF.toArray(new AABB[fineBoundsECF.size()]));
        this.datum = datum;
        this.geoAABB = geoAABB;
        // calculate ECF norm min and max
        this.maxNormSqr = sqr(geoAABB.max(GeoQueries.ALT)+ datum.getA());
        // Smallest squared distance: a(1-f) is the polar radius, to which the lowest altitude is
        // added.
        this.minNormSqr = sqr(geoAABB.min(GeoQueries.ALT) + datum.getA()*(1.0-datum.getF()));  //  a * (1-f)

    }

    @Override
    public QueryResult queryContainer(AABB ecfAABB) {
        if (outOfRange(ecfAABB))
            return QueryResult.NONE;
        // Longitudes come back in 0..360 notation when the query's west edge is non-negative, the
        // notation validateGeoAABB allows for boxes reaching past 180.
        return GeoQueryHelper.intersect(geoAABB, convertECFAABBtoGeo(datum, ecfAABB, geoAABB.min(GeoQueries.LNG) >= 0.0));
    }

    @Override
    public boolean queryElement(AABB ecfAABB, Object elem) {
        if (outOfRange(ecfAABB))
            return false;
        // Checked after outOfRange, so a large box that is clearly out of range returns false
        // rather than throwing.
        if (isLargeAABB(ecfAABB))
            throw new UnsupportedOperationException("IntersectsECF can't be used for large AABBs such as: " + ecfAABB + " of element " + elem);
        // Any overlap other than none, partial included, counts as a match.
        return GeoQueryHelper.intersect(geoAABB, convertECFAABBtoGeo(datum, ecfAABB, geoAABB.min(GeoQueries.LNG) >= 0.0)) != QueryResult.NONE;
    }

    /**
     * Determines whether an ECF AABB is outside the range of the intersect query.
     * May report bounds as in range when they are not, but never reports bounds in range as out of range.
     *
     * @param ecfAABB the ECF encompassing bounds that needs to be checked.
     *
     * @return whether the bounds are out of reach to the query
     */

    private boolean outOfRange(AABB ecfAABB) {

        if (!unionedBoundsECF.intersects(ecfAABB))
            return true;
// check norm simple and norm with datum elipsoid
        double curMaxNormSqr = 0.0;
        double curMinNormSqr = 0.0;
        // Per axis, the smaller (0 where the box spans zero) and the larger squared bound are summed
        // into the box's min and max squared norm.
        for (int d = 0; d < 3; d++) {
            double dmin = sqr(ecfAABB.min(d));
            double dmax = sqr(ecfAABB.max(d));
            if (dmin < dmax) {
                curMinNormSqr += dmin;
                curMaxNormSqr += dmax;
            } else {
                curMinNormSqr += dmax;
                curMaxNormSqr += dmin;
            }
            // Example: an axis from -3 to 5 adds 9 to the min and 25 to the max; since it spans
            // zero, 9 is taken back, so the nearest point on that axis is at 0.
            if (ecfAABB.min(d) < 0.0 & ecfAABB.max(d) > 0.0)
                curMinNormSqr -= Math.min(dmin, dmax);
        }

        // The box lies wholly inside the inner radius or wholly beyond the outer one, so it cannot
        // reach the query's region.
        if (curMaxNormSqr < minNormSqr |
                        curMinNormSqr > maxNormSqr)
            return true;
// check elipsoid against fine results
        if (fineBoundsECF.size() > 1 && !intersectsList(ecfAABB, fineBoundsECF))
            return true;

        return false;
    }

    static List<AABB> findECFboundsOfGeo(Datum datum, AABB geoAABB, List<AABB> oFineAABBs) {
        // A product below zero means the latitude range crosses the equator; each half is then
        // handled by a recursive call that shares the same output list.
        if (geoAABB.min(GeoQueries.LAT) * geoAABB.max(GeoQueries.LAT) < 0.0) {

            oFineAABBs.addAll(findECFboundsOfGeo(datum, AABB.create(
                                    geoAABB.min(GeoQueries.LAT),
                                    0.0,
                                    geoAABB.min(GeoQueries.LNG),
                                    geoAABB.max(GeoQueries.LNG),
                                    geoAABB.min(GeoQueries.ALT),
                                    geoAABB.max(GeoQueries.ALT)),
                            oFineAABBs));
            oFineAABBs.addAll(findECFboundsOfGeo(datum, AABB.create(
                                    0.0,
                                    geoAABB.max(GeoQueries.LAT),
                                    geoAABB.min(GeoQueries.LNG),
                                    geoAABB.max(GeoQueries.LNG),
                                    geoAABB.min(GeoQueries.ALT),
                                    geoAABB.max(GeoQueries.ALT)),
                            oFineAABBs));

            return oFineAABBs;
        }

        double minLon = geoAABB.min(GeoQueries.LNG);

        AABB eighth90AABB = AABB.create(3);
        // Checks each multiple of 90 from -360 up to 270; each one strictly inside the longitude
        // range ends one slice and starts the next. Example: longitudes 10..200 give slices
        // 10..90, 90..180 and 180..200.
        for (double d = -360.0; d < 360.0; d += 90.0) {
            if (geoAABB.min(GeoQueries.LNG) < d &
                            geoAABB.max(GeoQueries.LNG) > d)
            {
                eighth90AABB = simpleGeoAABBToECF(datum, AABB.create(
                                geoAABB.min(GeoQueries.LAT),
                                geoAABB.max(GeoQueries.LAT),
                                minLon,
                                d,
                                geoAABB.min(GeoQueries.ALT),
                                geoAABB.max(GeoQueries.ALT)));
                oFineAABBs.add(eighth90AABB);
                minLon = d;
            }
        }
        // The last slice runs from the final cut, or from the west edge when no cut fell inside,
        // to the east edge.
        oFineAABBs.add(simpleGeoAABBToECF(datum, AABB.create(
                        geoAABB.min(GeoQueries.LAT),
                        geoAABB.max(GeoQueries.LAT),
                        minLon,
                        geoAABB.max(GeoQueries.LNG),
                        geoAABB.min(GeoQueries.ALT),
                        geoAABB.max(GeoQueries.ALT))));

        return oFineAABBs;
    }

    /**
     * Bounds one piece in ECEF by converting its corners, degrees to radians, through
     * datum.geoToECEF and enlarging a box with each point; a max pass is skipped on any axis whose
     * min equals its max.
     */
    private static AABB simpleGeoAABBToECF(Datum datum, AABB geoAABB) {
        AABB eighthAABBECF;
// create the ECF AABB
        MutableAABB ecfAABB = MutableAABB.create(3);
        for (boolean minMaxX : new boolean[]{false, true}) {
            if (minMaxX & geoAABB.min(GeoQueries.LAT) == geoAABB.max(GeoQueries.LAT))
                continue;
            for (boolean minMaxY : new boolean[]{false, true}) {
                if (minMaxY & geoAABB.min(GeoQueries.LNG) == geoAABB.max(GeoQueries.LNG))
                    continue;
                for (boolean minMaxZ : new boolean[]{false, true}) {
                    if (minMaxZ & geoAABB.min(GeoQueries.ALT) == geoAABB.max(GeoQueries.ALT))
                        continue;
                    eighthAABBECF = pointAABB(datum.geoToECEF(new GeoLocation(
                                    Math.toRadians(mmGet(geoAABB, minMaxX, GeoQueries.LAT)),
                                    Math.toRadians(mmGet(geoAABB, minMaxY, GeoQueries.LNG)),
                                    mmGet(geoAABB, minMaxZ, GeoQueries.ALT))));
                    ecfAABB.enlarge(eighthAABBECF);
                }
            }
        }
        return ecfAABB;
    }

    /**
     * Converts an ECEF box to a geographic box. Here the indices LAT, LNG and ALT stand for ECEF
     * X, Y and Z. A query with no western longitudes (0..360 notation) takes positiveLonNotation.
     */
    private static AABB convertECFAABBtoGeo(Datum datum, AABB ecfAABB, boolean positiveLonNotation) {
        MutableAABB oGeoAABB = MutableAABB.create(3);
        // X wholly negative and Y spanning zero means the box straddles the 180 degree meridian.
        // In positive notation this flag is passed to pointAABB, so the box runs past 180 degrees;
        // otherwise it spans all longitudes.
        boolean crossLongitudePI = positiveLonNotation &
                (ecfAABB.max(GeoQueries.LAT) < 0.0 &
                        ecfAABB.min(GeoQueries.LNG) * ecfAABB.max(GeoQueries.LNG) < 0.0);
        // Each corner of the ECEF box is converted to a geographic point that widens the result.
        for (boolean minMaxX : new boolean[]{false, true}) {
            if (minMaxX & ecfAABB.min(GeoQueries.LAT) == ecfAABB.max(GeoQueries.LAT))
                continue;
            for (boolean minMaxY : new boolean[]{false, true}) {
                if (minMaxY & ecfAABB.min(GeoQueries.LNG) == ecfAABB.max(GeoQueries.LNG))
                    continue;
                for (boolean minMaxZ : new boolean[]{false, true}) {
                    if (minMaxZ & ecfAABB.min(GeoQueries.ALT) == ecfAABB.max(GeoQueries.ALT))
                        continue;
                    oGeoAABB.enlarge(pointAABB(datum.ecefToGeo(
                                    new ECEFLocation(
                                            mmGet(ecfAABB, minMaxX, GeoQueries.LAT),
                                            mmGet(ecfAABB, minMaxY, GeoQueries.LNG),
                                            mmGet(ecfAABB, minMaxZ, GeoQueries.ALT))), crossLongitudePI));
                }
            }
        }
        // The value in each axis range nearest zero: -3..4 gives 0, 2..5 gives 2 and -5..-2 gives
        // -2.
        double minAbsX = Math.max(ecfAABB.min(GeoQueries.LAT), Math.min(ecfAABB.max(GeoQueries.LAT), 0.0));
        double minAbsY = Math.max(ecfAABB.min(GeoQueries.LNG), Math.min(ecfAABB.max(GeoQueries.LNG), 0.0));
        double minAbsZ = Math.max(ecfAABB.min(GeoQueries.ALT), Math.min(ecfAABB.max(GeoQueries.ALT), 0.0));
        // When the box spans zero on an axis, a geographic extreme can lie inside it rather than
        // at a corner. So a point on that zero plane, with the other axes at their signed bounds
        // nearest zero, is added too.
        if (ecfAABB.min(GeoQueries.LAT) * ecfAABB.max(GeoQueries.LAT) < 0.0)
            oGeoAABB.enlarge(pointAABB(datum.ecefToGeo(new ECEFLocation(0.0, minAbsY, minAbsZ)), crossLongitudePI));
        if (ecfAABB.min(GeoQueries.LNG) * ecfAABB.max(GeoQueries.LNG) < 0.0)
            oGeoAABB.enlarge(pointAABB(datum.ecefToGeo(new ECEFLocation(minAbsX, 0.0, minAbsZ)), crossLongitudePI));
        if (ecfAABB.min(GeoQueries.ALT) * ecfAABB.max(GeoQueries.ALT) < 0.0)
            oGeoAABB.enlarge(pointAABB(datum.ecefToGeo(new ECEFLocation(minAbsX, minAbsY, 0.0)), crossLongitudePI));
        // A box holding part of the polar axis reaches every longitude, and each pole on its side.
        if (ecfAABB.min(GeoQueries.LAT) <= 0.0 & ecfAABB.max(GeoQueries.LAT) >= 0.0 & ecfAABB.min(GeoQueries.LNG) <= 0.0 & ecfAABB.max(GeoQueries.LNG) >= 0.0)
            oGeoAABB.enlarge(AABB.create(ecfAABB.min(GeoQueries.ALT) < 0.0 ? -90.0 : oGeoAABB.min(GeoQueries.LAT), ecfAABB.max(GeoQueries.ALT) > 0.0 ? 90.0 : oGeoAABB.max(GeoQueries.LAT),
                    -180.0, 180.0, oGeoAABB.min(GeoQueries.ALT), oGeoAABB.max(GeoQueries.ALT)));
        return oGeoAABB;
    }

    /**
     * Accepts latitudes in -90..90 and longitudes either in -180..180 or in 0..360. A range with a
     * west edge below 0 and an east edge past 180, such as -10..190, mixes the two and is
     * rejected, while 170..190 and -170..170 pass.
     */
    private void validateGeoAABB(AABB geoAABB)
            throws UnsupportedOperationException {
        if (geoAABB.max(GeoQueries.LAT) > 90.0)
            throw new UnsupportedOperationException("max lat is greater than 90 " + geoAABB.max(GeoQueries.LAT));
        if (geoAABB.min(GeoQueries.LAT) < -90.0)
            throw new UnsupportedOperationException("min lat is less than -90 " + geoAABB.min(GeoQueries.LAT));

        if (geoAABB.min(GeoQueries.LNG) < -180.0)
            throw new UnsupportedOperationException("min lon is less than -180: " + geoAABB.min(GeoQueries.LNG));

        if (geoAABB.max(GeoQueries.LNG) > 360.0)
            throw new UnsupportedOperationException("max lon is more than 360: " + geoAABB.max(GeoQueries.LNG));

        if (geoAABB.max(GeoQueries.LNG) > 180.0 & geoAABB.min(GeoQueries.LNG) < 0.0)
            throw new UnsupportedOperationException("lon has to be between -180..180 or 0..360: " + geoAABB.min(GeoQueries.LNG) + ":" + geoAABB.max(GeoQueries.LNG));
    }

    /**
     * A zero-size box at one point.
     */
    private static AABB pointAABB(double x, double y, double z) {
        return AABB.create(x, x, y, y, z, z);
    }

    /**
     * Returns degrees. With positiveLonNotation set, a negative longitude is shifted up by 2*PI.
     */
    static AABB pointAABB(GeoLocation geo, boolean positiveLonNotation) {
        double longitude;
        // Example: -170 degrees, about -2.967 radians, becomes about 3.316 radians, which is 190
        // degrees.
        if (positiveLonNotation & geo.getLongitude() < 0.0) {
            longitude = geo.getLongitude() + 2 * Math.PI;
        } else {
            longitude = geo.getLongitude();
        }
        return pointAABB(Math.toDegrees(geo.getLatitude()), Math.toDegrees(longitude), geo.getAltitude());
    }

    static AABB pointAABB(ECEFLocation ecf) {
        return pointAABB(ecf.getX(), ecf.getY(), ecf.getZ());
    }

    private static double mmGet(AABB aabb, boolean useMax, int coord) {
        return useMax ? aabb.max(coord) : aabb.min(coord);
    }

    private double normSqr(double x, double y, double z) {
        return sqr(x) + sqr(y) + sqr(z);
    }

    /**
     * Returns true at the first overlapping piece; an empty list gives false.
     */
    private boolean intersectsList(AABB aabb, List<AABB> listAABBs) {
        for (AABB fineAABB : listAABBs) {
            if (fineAABB.intersects(aabb))
                return true;
        }
        return false;
    }

    private double sqr(double value) {
        return value * value;
    }

    /**
     * True when the box is longer than the threshold on any axis; the three tests use
     * non-short-circuit or.
     */
    private boolean isLargeAABB(AABB ecfAABB) {
        return ((ecfAABB.max(GeoQueries.LAT) - ecfAABB.min(GeoQueries.LAT)) > LARGE_ECF_AABBS_THRESHOLD_METERS |
                ecfAABB.max(GeoQueries.LNG) - ecfAABB.min(GeoQueries.LNG) > LARGE_ECF_AABBS_THRESHOLD_METERS |
                ecfAABB.max(GeoQueries.ALT) - ecfAABB.min(GeoQueries.ALT) > LARGE_ECF_AABBS_THRESHOLD_METERS);
    }


}
