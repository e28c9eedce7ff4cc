/*
 * Checks the geographic queries, range, containment gate and distance join, on boxes whose axis 0
 * is latitude and axis 1 longitude in degrees, with distances in meters, and checks that the ECEF
 * versions accept the same points. Small helpers build the inputs: point boxes, a box mirrored
 * south of the equator so each case runs in both hemispheres, a 2 m ECEF cube at a surface point,
 * and an IndexedAABB row for the fast overloads. found and agree bundle the checks that recur
 * across tests.
 */
package co.paralleluniverse.spacebase.geo;

import co.paralleluniverse.geodesy.Datum;
import co.paralleluniverse.geodesy.Datums;
import co.paralleluniverse.geodesy.GeoLocation;
import co.paralleluniverse.geodesy.vector.ECEFLocation;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.DoubleAABBArray2;
import co.paralleluniverse.spacebase.FastJoinQuery;
import co.paralleluniverse.spacebase.FastSpatialQuery;
import co.paralleluniverse.spacebase.IndexedAABB;
import co.paralleluniverse.spacebase.MutableAABB;
import co.paralleluniverse.spacebase.SpatialJoinQuery;
import co.paralleluniverse.spacebase.SpatialQuery;
import org.junit.Test;

import static co.paralleluniverse.db.tree.QueryResult.NONE;
import static org.junit.Assert.*;

public class GeoQueriesTest {
    private static final Datum WGS84 = Datums.WGS84;
    private static final AABB WORLD = AABB.create(-90, 90, -180, 180);

    private static AABB geo(double lat, double lng) {
        // A point: min equals max on each axis.
        return AABB.create(lat, lat, lng, lng);
    }

    private static AABB geo3(double lat, double lng) {
        // Adds a third axis fixed at 0, so the point can go to queries built from three-axis
        // boxes.
        return AABB.create(lat, lat, lng, lng, 0, 0);
    }

    /**
     * The box, or its mirror image south of the equator.
     */
    private static AABB hemi(int sign, AABB aabb) {
        final MutableAABB m = AABB.dup(aabb);
        // Latitude a..b becomes -b..-a when sign is negative, so 0..70 becomes -70..0; every other
        // axis is copied unchanged by dup.
        m.min(0, sign > 0 ? aabb.min(0) : -aabb.max(0));
        m.max(0, sign > 0 ? aabb.max(0) : -aabb.min(0));
        return m;
    }

    /**
     * A 2 m ECEF box around the point at altitude 0.
     */
    private static AABB ecef(double lat, double lng) {
        // GeoLocation takes radians, hence toRadians.
        final ECEFLocation p = WGS84.geoToECEF(new GeoLocation(Math.toRadians(lat), Math.toRadians(lng), 0));
        return AABB.create(p.getX() - 1, p.getX() + 1, p.getY() - 1, p.getY() + 1, p.getZ() - 1, p.getZ() + 1);
    }

    /**
     * Row 1 of a two-row IndexedAABB holding the box.
     */
    private static IndexedAABB row(AABB aabb) {
        final DoubleAABBArray2 rows = new DoubleAABBArray2(2);
        // Row 0 is left unused, so a fast query that ignored its index and read row 0 would not
        // see this box.
        rows.copy(1, aabb);
        return rows;
    }

    /**
     * The query accepts the element, and no container holding it answers NONE.
     */
    @SuppressWarnings("unchecked")
    private static void found(SpatialQuery<Object> q, AABB element, AABB... containers) {
        assertTrue(q.queryElement(element, null));
        for (AABB c : containers) {
            // NONE would let a tree skip the container and so lose the element inside it.
            assertNotEquals(NONE, q.queryContainer(c));
            // A FastSpatialQuery is also checked through its indexed overload, so both paths are
            // tested.
            if (q instanceof FastSpatialQuery)
                assertNotEquals(NONE, ((FastSpatialQuery<Object>) q).queryContainer(row(c), 1));
        }
    }

    @Test
    public void rangeQuery() {
        final SpatialQuery<Object> north = GeoQueries.georange(WGS84, geo(10, 20), 100_000);
        // 0.89 degree of latitude is about 98 km, inside the 100 km range, while 0.91 degree below
        // is about 101 km.
        found(north, geo(10.89, 20), WORLD, AABB.create(10.5, 11, 19, 21));
        assertFalse(north.queryElement(geo(10.91, 20), null));

        final SpatialQuery<Object> south = GeoQueries.georange(WGS84, geo(-10, 20), 100_000);
        found(south, geo(-10.89, 20), WORLD, AABB.create(-11, -10.5, 19, 21));
        assertFalse(south.queryElement(geo(-10.91, 20), null));

        final SpatialQuery<Object> meridian = GeoQueries.georange(WGS84, geo(0, 179.5), 100_000);
        // From 179.5 east to -179.62 is 0.88 degree, about 98 km at the equator, across the 180
        // meridian; -179.59 is 0.91 degree, about 101 km.
        found(meridian, geo(0, -179.62), WORLD, AABB.create(-1, 1, -180, -179));
        assertFalse(meridian.queryElement(geo(0, -179.59), null));

        // near a pole the gate spans every longitude
        found(GeoQueries.georange(WGS84, geo(89.5, 0), 100_000), geo(89.7, 179), WORLD);

        // mirrored boxes, 1 degree of longitude apart at 60 degrees: 55.8 km in either hemisphere
        for (int sign : new int[]{1, -1}) {
            final SpatialQuery<Object> q = GeoQueries.georange(WGS84, hemi(sign, AABB.create(0, 70, 0, 1)), 80_000);
            found(q, geo(sign * 60, 2), hemi(sign, AABB.create(10, 60, 2, 3)));
            // 1.5 degrees of longitude at 60 degrees is about 83.5 km, past the 80 km range.
            assertFalse(q.queryElement(geo(sign * 60, 2.5), null));
        }
    }

    @Test
    public void containedGate() {
        final ContainedGeoGrossGate<Object> gate = new ContainedGeoGrossGate<>(WGS84, geo(10, 20), 100_000);
        // 0.8 degree is about 88 km in latitude, and at 10 degrees north also in longitude, so the
        // bounds must reach at least that far for a 100 km range.
        assertTrue(gate.getBounds().contains(AABB.create(9.2, 10.8, 19.2, 20.8)));
        assertTrue(gate.queryElement(AABB.create(9.5, 10.5, 19.5, 20.5), null));
        // This box still covers the center but reaches 11.5, about 166 km north, so a mere overlap
        // is not enough to pass.
        assertFalse(gate.queryElement(AABB.create(9.5, 11.5, 19.5, 20.5), null));
    }

    @Test
    public void distanceJoin() {
        // The cast fails the test unless geodistance returns a FastJoinQuery.
        final FastJoinQuery<Object, Object> join = (FastJoinQuery<Object, Object>) GeoQueries.geodistance(WGS84, 80_000);
        for (int sign : new int[]{1, -1}) {
            assertTrue(join.joinElements(geo(sign * 60, 1), null, geo(sign * 60, 2), null));
            // 1 degree of longitude at 60 degrees is about 55.7 km, within 80 km; 1.5 degrees is
            // about 83.5 km.
            assertFalse(join.joinElements(geo(sign * 60, 1), null, geo(sign * 60, 2.5), null));
            final AABB c1 = hemi(sign, AABB.create(0, 70, 0, 1));
            final AABB c2 = hemi(sign, AABB.create(10, 60, 2, 3));
            // The container pair from rangeQuery, 55.8 km apart, tried through the plain, the
            // mixed and the fully indexed overloads.
            assertTrue(join.join(c1, c2));
            assertTrue(join.join(c1, row(c2), 1));
            assertTrue(join.join(row(c1), 1, row(c2), 1));
        }
        // 0.2 degree across the 180 meridian is about 22 km.
        assertTrue(join.joinElements(geo(0, 179.9), null, geo(0, -179.9), null));
        assertThrows(IllegalArgumentException.class, () -> GeoQueries.geodistance(WGS84, -1));
    }

    /**
     * The same point goes to the lat/lng query as a point box and to the ECEF query as a 2 m cube.
     */
    private static void agree(boolean expected, SpatialQuery<Object> latLng, SpatialQuery<Object> ecef, double lat, double lng) {
        assertEquals(expected, latLng.queryElement(geo3(lat, lng), null));
        assertEquals(expected, ecef.queryElement(ecef(lat, lng), null));
    }

    @Test
    public void ecefAgreesWithLatLng() {
        for (int sign : new int[]{1, -1}) {
            // The third axis -10..10 covers the 0 used by geo3 and by ecef.
            final AABB box = hemi(sign, AABB.create(10, 11, 20, 21, -10, 10));
            final SpatialQuery<Object> ecef = GeoQueriesECEF.intersectsGeo(WGS84, box);
            final SpatialQuery<Object> latLng = GeoQueries.georange(WGS84, box, 0);
            agree(true, latLng, ecef, sign * 10.5, 20.5);
            // 0.01 degree past an edge is about 1.1 km, far beyond the 2 m cube.
            agree(false, latLng, ecef, sign * 11.01, 20.5);
            agree(false, latLng, ecef, sign * 10.5, 19.99);
            assertNotEquals(NONE, ecef.queryContainer(ecef(sign * 10.5, 20.5)));
            // A 7,000 km half-width cube around the center holds the whole earth (equatorial
            // radius 6,378,137 m), so it must not be pruned.
            assertNotEquals(NONE, ecef.queryContainer(AABB.create(-7e6, 7e6, -7e6, 7e6, -7e6, 7e6)));
        }
        // the world-wide root holds the far north and the far east too
        assertNotEquals(NONE, GeoQueriesECEF.intersectsGeo(WGS84, AABB.create(60, 61, 170, 171, -10, 10)).queryContainer(AABB.create(-7e6, 7e6, -7e6, 7e6, -7e6, 7e6)));
        // an element at 100 W that spans the equatorial plane stays at 100 W
        final AABB west = AABB.create(-1, 1, -99.99, -99, -10_000, 10_000);
        agree(false, GeoQueries.georange(WGS84, west, 0), GeoQueriesECEF.intersectsGeo(WGS84, west), 0, -100);

        // an element across the 180 degree meridian (up to 180.04) is found by a 0..360 query that
        // reaches it, and not by one from 180.05; a western query still finds a container across it
        assertTrue(GeoQueriesECEF.intersectsGeo(WGS84, AABB.create(-1, 1, 170, 200, -10, 10)).queryElement(ecef(0, 180), null));
        // A 9 km cube around the ECEF point at latitude 0, longitude 180, where x is minus the
        // equatorial radius; 4500 m over 6378137 m is about 0.0404 degree, so it reaches 180.04.
        final AABB across = AABB.create(-6378137 - 4500, -6378137 + 4500, -4500, 4500, -4500, 4500);
        assertFalse(GeoQueriesECEF.intersectsGeo(WGS84, AABB.create(0, 60, 180.05, 200, -10, 10)).queryElement(across, null));
        // The union of cubes at 179.5 east and 179.5 west spans the 180 meridian and must hold the
        // query's -179.8..-179.2.
        assertNotEquals(NONE, GeoQueriesECEF.intersectsGeo(WGS84, AABB.create(-1, 1, -179.8, -179.2, -10, 10)).queryContainer(AABB.union(ecef(0, 179.5), ecef(0, -179.5))));

        final SpatialQuery<Object> latLng = GeoQueries.georange(WGS84, geo3(0, 179.5), 100_000);
        final SpatialQuery<Object> ecef = GeoQueriesECEF.georange(WGS84, ecef(0, 179.5), 100_000);
        agree(true, latLng, ecef, 0, -179.62);
        agree(false, latLng, ecef, 0, -179.59);

        final SpatialJoinQuery<Object, Object> joinLatLng = GeoQueries.geodistance(WGS84, 1000);
        final SpatialJoinQuery<Object, Object> joinEcef = GeoQueriesECEF.geodistance(WGS84, 1000);
        // 0.005 degree of latitude is about 553 m, within the 1000 m join; 0.01 degree is about
        // 1106 m.
        assertTrue(joinLatLng.joinElements(geo3(10, 20), null, geo3(10.005, 20), null));
        assertTrue(joinEcef.joinElements(ecef(10, 20), null, ecef(10.005, 20), null));
        assertFalse(joinLatLng.joinElements(geo3(10, 20), null, geo3(10.01, 20), null));
        assertFalse(joinEcef.joinElements(ecef(10, 20), null, ecef(10.01, 20), null));
    }
}
