/*
 * Checks AABB arithmetic on small boxes given as x-min, x-max, y-min, y-max: union, intersection,
 * overlap, squared distance, equality and hashing. Several cases mix double boxes with float
 * AABB2f and AABB3f boxes.
 */
package co.paralleluniverse.spacebase;

import org.junit.Test;

import static co.paralleluniverse.spacebase.SpatialQueriesTest.box;
import static org.junit.Assert.*;

public class AABBTest {
    @Test
    public void unionAndIntersection() {
        final AABB a = box(0, 2, 0, 2);
        assertFalse(AABB.create(2).isValid());
        assertEquals(box(0, 3, -1, 2), AABB.union(a, box(1, 3, -1, 1)));
        assertEquals(box(1, 2, 0, 1), AABB.intersection(a, box(1, 3, -1, 1)));
        // Boxes that only touch at x = 2 still give a valid, flat intersection, while a gap from 2
        // to 2.5 gives an invalid one.
        assertTrue(AABB.intersection(a, box(2, 3, 0, 1)).isValid());
        assertFalse(AABB.intersection(a, box(2.5, 3, 0, 1)).isValid());
    }

    @Test
    public void overlapAcrossPrecisions() {
        final AABB d = AABB.create(0, 2, 0, 2, 0, 2);
        final AABB f = new AABB3f(1, 3, 1, 3, 1, 4);
        // The cubes share [1,2] on each axis, so the overlap is 1 from either side.
        assertEquals(1.0, d.overlap(f), 0);
        assertEquals(1.0, f.overlap(d), 0);
        // [0,2]x[0,2] meets [1,3]x[-1,3] in [1,2]x[0,2], area 2. Merely touching at y = 2 gives
        // area 0.
        assertEquals(2.0, box(0, 2, 0, 2).overlap(new AABB2f(1, 3, -1, 3)), 0);
        assertEquals(0.0, box(0, 2, 0, 2).overlap(new AABB2f(1, 3, 2, 3)), 0);
    }

    @Test
    public void distance() {
        // The gaps are 3 in x and 4 in y, so 9 + 16 = 25.
        assertEquals(25.0, box(0, 1, 0, 1).distanceSquared(box(4, 5, 5, 6)), 0);
        // The boxes touch at x = 1 and at y = 0, so the distance is 0.
        assertEquals(0.0, box(0, 1, 0, 1).distanceSquared(box(1, 2, -5, 0)), 0);
    }

    @Test
    public void equality() {
        // 0.5 is exact in float, so the float box equals the double one and hashes the same.
        assertEquals(box(0, 0.5, 0, 1), new AABB2f(0, 0.5f, 0, 1));
        assertEquals(box(0, 0.5, 0, 1).hashCode(), new AABB2f(0, 0.5f, 0, 1).hashCode());
        assertEquals(box(-0.0, 1, 0, 1).hashCode(), box(0.0, 1, 0, 1).hashCode());
        assertNotEquals(box(0, 1, 0, 1), box(0, 1, 0, 1.000001));
        // Boxes with different dimension counts are not equal, even where their shared axes match.
        assertNotEquals(box(0, 1, 0, 1), AABB.create(0, 1, 0, 1, 0, 1));
    }
}
