package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.QueryResult;
import org.junit.Test;

import static org.junit.Assert.*;

public class AABBArraysTest {
    private static MutableAABB grown(AABB aabb, double by) {
        final MutableAABB g = AABB.dup(aabb);
        for (int d = 0; d < aabb.dims(); d++) {
            g.min(d, aabb.min(d) - by);
            g.max(d, aabb.max(d) + by);
        }
        return g;
    }

    /**
     * Slot 1 keeps the box within the precision and answers for it; slot 0 stays cleared.
     */
    private static void keeps(AABBArray arr, AABB box, double precision) {
        arr.copy(1, box);
        assertTrue(arr.isValid(1));
        assertFalse(arr.isValid(0));
        for (int d = 0; d < box.dims(); d++) {
            assertEquals(box.min(d), arr.min(1, d), precision);
            assertEquals(box.max(d), arr.max(1, d), precision);
        }
        assertTrue(arr.contains(1, grown(box, -precision)));
        assertFalse(arr.contains(1, grown(box, 2 * precision)));
        assertTrue(arr.contained(1, grown(box, 2 * precision)));
        assertTrue(arr.intersects(1, box));
        final MutableAABB away = AABB.dup(box);
        away.min(0, box.max(0) + 2 * precision);
        away.max(0, box.max(0) + 1);
        assertFalse(arr.intersects(1, away));
        assertFalse(arr.intersects(0, box));
    }

    /**
     * A compressed slot rounds outwards, so it holds the exact box, also after its bounds double
     * (re-encoded from the old steps: within one old and one new step).
     */
    private static void compressed(CompressedAABBArray arr, AABB box, AABB wider, double precision) {
        keeps(arr, box, precision);
        assertTrue(arr.contains(1, box));
        assertTrue(arr.equals(1, box));
        assertTrue(arr.contains(1, arr.getRawAABB(box)));
        arr.enlargeBounds(wider);
        assertTrue(arr.contains(1, box));
        assertFalse(arr.isValid(0));
        assertEquals(box.min(0), arr.min(1, 0), 3 * precision);
    }

    @Test
    public void compressed2() {
        compressed(new DoubleByteCompressedAABBArray2(2, AABB.create(0, 10, 0, 10)),
                AABB.create(1.3, 2.7, 4.1, 4.25), AABB.create(-10, 10, 0, 10), 10.0 / 255);
    }

    @Test
    public void compressed3() {
        compressed(new FloatByteCompressedAABBArray3(2, AABB.create(0, 10, 0, 10, 0, 10)),
                AABB.create(1.3, 2.7, 4.1, 4.25, 9, 10), AABB.create(0, 20, 0, 10, 0, 10), 10.0 / 255);
    }

    /**
     * A clone decodes its slots against the same bounds as the original.
     */
    @Test
    public void compressedCloneKeepsTheBounds() {
        final AABB bounds2 = AABB.create(-10, 10, 5, 7);
        final AABB bounds3 = AABB.create(-10, 10, 5, 7, 1, 2);
        for (CompressedAABBArray arr : new CompressedAABBArray[]{
                new DoubleByteCompressedAABBArray2(2, bounds2), new FloatByteCompressedAABBArray2(2, bounds2),
                new DoubleByteCompressedAABBArray3(2, bounds3), new FloatByteCompressedAABBArray3(2, bounds3)}) {
            arr.copy(1, arr.dims() == 2 ? AABB.create(1.3, 2.7, 5.5, 6.25) : AABB.create(1.3, 2.7, 5.5, 6.25, 1.5, 2));
            final AABBArray clone = arr.clone();
            for (int d = 0; d < arr.dims(); d++) {
                assertEquals(arr.min(1, d), clone.min(1, d), 0);
                assertEquals(arr.max(1, d), clone.max(1, d), 0);
            }
        }
    }

    @Test
    public void singlePrecision() {
        keeps(new FloatAABBArray3(2), AABB.create(0.1, 0.3, -0.7, 0.2, 1e3 / 3, 1e3), 1e-4);
    }

    /**
     * A float slot, a float node's own box and a float compressed node's bounds round outwards, so
     * each holds the double box: [0.1, 0.2] x [0.3, 0.7] rounded to the nearest float lies inside it.
     * A box just past a float bound is not taken as inside it.
     */
    @Test
    public void singlePrecisionHoldsTheDoubleBox() {
        final AABB box = AABB.create(0.1, 0.2, 0.3, 0.7);
        final FloatAABBArray2 arr = new FloatAABBArray2(2);
        arr.copy(0, box);
        arr.copy(1, AABB.create(0.15, 0.2, 0.5, 0.6));
        arr.enlarge(1, box);
        arr.copy(box);
        final FloatByteCompressedAABBArray2 compressed = new FloatByteCompressedAABBArray2(2, box);
        compressed.copy(0, box);
        // just past the float bound 0.7 was rounded up to: the bounds grow to take it
        final AABB past = AABB.create(0.1, 0.2, 0.3, Math.nextUp((double) compressed.maxBound(1)));
        compressed.enlargeBounds(past);
        compressed.copy(1, past);
        final FastSpatialQuery<Object> equals = (FastSpatialQuery<Object>) SpatialQueries.equals(box);
        assertNotEquals(QueryResult.NONE, equals.queryContainer(arr, 0));
        assertNotEquals(QueryResult.NONE, equals.queryContainer(arr, 1));
        assertNotEquals(QueryResult.NONE, equals.queryContainer(compressed, 0));
        assertNotEquals(QueryResult.NONE, ((FastSpatialQuery<Object>) SpatialQueries.equals(past)).queryContainer(compressed, 1));
        for (int d = 0; d < 2; d++)
            assertTrue(arr.min(d) <= box.min(d) && arr.max(d) >= box.max(d));
    }
}
