/*
 * Adapts a query written in another coordinate system to a tree indexed in ECEF coordinates. The
 * constructor converts the query bounds to an ECEF box once. Each container box is first tested
 * against that box, and only on overlap is it converted into the query's system and passed to
 * queryContainerInCS. Element envelopes are always converted and handed to queryElementInCS with
 * no ECEF pre-test. A conversion in either direction takes the bounding box of the transformed
 * corners, and works on a box from MutableAABB.dup or getAABB rather than on the argument itself.
 */
package co.paralleluniverse.spacebase.geo;

import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.geodesy.CoordinateSystem;
import co.paralleluniverse.geodesy.vector.CartLocation;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.FastSpatialQuery;
import co.paralleluniverse.spacebase.IndexedAABB;
import co.paralleluniverse.spacebase.MutableAABB;

/**
 * This query allows to use a different coordinate system for querying rather than the WGS84.
 *
 * This way rather then projecting a query on WGS84 grid, the bounds of the query will be projected onto another
 * which will reduce overhead in walking through irrelevant cells.
 *
 * Since the tree will be using converted AABBs, it is prudent to convert the AABBs only to a very large window of
 * relevant coordinate space and walk and filter through the query's original coordinate space.
 *
 */
public abstract class CoordinateSystemQuery<T> implements FastSpatialQuery<T> {
    /**
     * The query's own coordinate system, used by every conversion out of ECEF in the query
     * methods.
     */
    private final CoordinateSystem grid;
    /**
     * Query bounds in ECEF, fixed at construction; a container disjoint from it is rejected
     * without any conversion.
     */
    private final AABB ecefBounds;

    public CoordinateSystemQuery(CoordinateSystem cs, AABB boundsCS) {
        this.grid = cs;

        ecefBounds = toECF(cs, boundsCS);
    }

    @Override
    public final QueryResult queryContainer(IndexedAABB containerAABB, int offset) {
        // Cheap ECEF overlap test against the indexed entry at offset, so the costlier
        // per-container conversion below runs only for containers that may match.
        if (!containerAABB.intersects(offset, ecefBounds))
            return QueryResult.NONE;

        // getAABB builds a new box from the entry, so fromECEF may overwrite it in place.
        return queryContainerInCS(fromECEF(grid, getAABB(containerAABB, offset)));
    }

    @Override
    public final QueryResult queryContainer(AABB containerAABB) {
        if (!containerAABB.intersects(ecefBounds))
            return QueryResult.NONE;

        return queryContainerInCS(fromECF(grid, containerAABB));
    }

    @Override
    public final boolean queryElement(AABB envelope, T obj) {
        // No ecefBounds test here; the subclass alone decides for elements.
        return queryElementInCS(fromECF(grid, envelope), obj);
    }

    public abstract QueryResult queryContainerInCS(AABB containerAABB);

    public abstract boolean queryElementInCS(AABB envelope, T obj);


    /**
     * Copies the entry at offset of an indexed box, dimension by dimension, into a new mutable
     * box.
     */
    private static MutableAABB getAABB(IndexedAABB iaabb, int offset) {
        final MutableAABB aabb = MutableAABB.create(iaabb.dims());
        for (int d = 0; d < iaabb.dims(); d++) {
            aabb.min(d, iaabb.min(offset, d));
            aabb.max(d, iaabb.max(offset,d));
        }

        return aabb;
    }

    private static MutableAABB toECEF(final CoordinateSystem cs, final MutableAABB aabb) {
        assert aabb.dims() == 3;

        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;

        final CartLocation res = new CartLocation();
        final CartLocation loc = new CartLocation();
        // Visits each corner of the box: false picks the min bound and true the max bound. An axis
        // whose min equals its max skips its max pass, so a box flat in Z yields 4 corners rather
        // than 8 with repeats.
        for (boolean minMaxX : new boolean[]{false, true}) {
            if (minMaxX & aabb.min(0) == aabb.max(0))
                continue;
            for (boolean minMaxY : new boolean[]{false, true}) {
                if (minMaxY & aabb.min(1) == aabb.max(1))
                    continue;
                for (boolean minMaxZ : new boolean[]{false, true}) {
                    if (minMaxZ & aabb.min(2) == aabb.max(2))
                        continue;
                    loc.set(0, mmGet(aabb, minMaxX, 0));
                    loc.set(1, mmGet(aabb, minMaxY, 1));
                    loc.set(2, mmGet(aabb, minMaxZ, 2));
                    // res receives the ECEF point; the running min and max of all results give the
                    // output box, and starting at the infinities lets the first corner set both
                    // ends.
                    cs.toECEFLocation(loc, res);

                    minX = Math.min(minX, res.getX());
                    minY = Math.min(minY, res.getY());
                    minZ = Math.min(minZ, res.getZ());
                    maxX = Math.max(maxX, res.getX());
                    maxY = Math.max(maxY, res.getY());
                    maxZ = Math.max(maxZ, res.getZ());
                }
            }
        }
        // Results are written back into the box that was passed in, overwriting its bounds.
        aabb.min(0, minX);
        aabb.min(1, minY);
        aabb.min(2, minZ);
        aabb.max(0, maxX);
        aabb.max(1, maxY);
        aabb.max(2, maxZ);
        return aabb;
    }

    /**
     * Mirror of toECEF: corners are mapped from ECEF into the query's system and bounded the same
     * way.
     */
    private static MutableAABB fromECEF(final CoordinateSystem cs, final MutableAABB aabb) {
        assert aabb.dims() == 3;

        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;

        final CartLocation res = new CartLocation();
        final CartLocation loc = new CartLocation();
        for (boolean minMaxX : new boolean[]{false, true}) {
            if (minMaxX & aabb.min(0) == aabb.max(0))
                continue;
            for (boolean minMaxY : new boolean[]{false, true}) {
                if (minMaxY & aabb.min(1) == aabb.max(1))
                    continue;
                for (boolean minMaxZ : new boolean[]{false, true}) {
                    if (minMaxZ & aabb.min(2) == aabb.max(2))
                        continue;
                    loc.set(0, mmGet(aabb, minMaxX, 0));
                    loc.set(1, mmGet(aabb, minMaxY, 1));
                    loc.set(2, mmGet(aabb, minMaxZ, 2));
                    cs.fromECEFLocation(loc, res);

                    minX = Math.min(minX, res.getX());
                    minY = Math.min(minY, res.getY());
                    minZ = Math.min(minZ, res.getZ());
                    maxX = Math.max(maxX, res.getX());
                    maxY = Math.max(maxY, res.getY());
                    maxZ = Math.max(maxZ, res.getZ());
                }
            }
        }
        aabb.min(0, minX);
        aabb.min(1, minY);
        aabb.min(2, minZ);
        aabb.max(0, maxX);
        aabb.max(1, maxY);
        aabb.max(2, maxZ);
        return aabb;
    }


    private static double mmGet(MutableAABB aabb, boolean useMax, int coord) {
        return useMax ? aabb.max(coord) : aabb.min(coord);
    }


    /**
     * Converts a duplicate so the given bounds are not written to by toECEF.
     */
    private AABB toECF(CoordinateSystem grid, AABB bounds) {
        final MutableAABB maabb = MutableAABB.dup(bounds);
        toECEF(grid, maabb);
        return maabb;
    }

    private AABB fromECF(CoordinateSystem grid, AABB aabb) {
        final MutableAABB maabb = MutableAABB.dup(aabb);
        fromECEF(grid, maabb);
        return maabb;
    }

}
