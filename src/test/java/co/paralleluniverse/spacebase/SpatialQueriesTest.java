/*
 * Checks the answers of SpatialQueries' factories and combinators for a container (NONE, SOME or
 * ALL) and for an element. Where a query also takes an IndexedAABB row, the container helper
 * checks that form too, and slow strips that form so not, and and or take their other branch. The
 * join helper checks that all forms of a join agree. Boundaries count as touching throughout.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.QueryResult;
import java.util.Arrays;
import org.junit.Test;

import static co.paralleluniverse.db.tree.QueryResult.ALL;
import static co.paralleluniverse.db.tree.QueryResult.NONE;
import static co.paralleluniverse.db.tree.QueryResult.SOME;
import static co.paralleluniverse.spacebase.SpatialQueries.*;
import static org.junit.Assert.*;

public class SpatialQueriesTest {
    /**
     * The reference region [0, 10] squared used by most cases.
     */
    private static final AABB Q = box(0, 10, 0, 10);

    static MutableAABB box(double minX, double maxX, double minY, double maxY) {
        return AABB.create(minX, maxX, minY, maxY);
    }

    /**
     * Row 1 of a two-row IndexedAABB holding the box.
     */
    static DoubleAABBArray2 row(AABB aabb) {
        // Row 0 is left unused, so reading index 1 shows that the overload reads the row it is
        // given.
        final DoubleAABBArray2 rows = new DoubleAABBArray2(2);
        rows.copy(1, aabb);
        return rows;
    }

    /**
     * The answer for a container given as a box and, for a fast query, as an IndexedAABB row.
     */
    @SuppressWarnings("unchecked")
    private static void container(SpatialQuery<?> q, QueryResult expected, AABB aabb) {
        assertEquals(expected, q.queryContainer(aabb));
        if (q instanceof FastSpatialQuery)
            assertEquals(expected, ((FastSpatialQuery<Object>) q).queryContainer(row(aabb), 1));
    }

    @SuppressWarnings("unchecked")
    private static boolean element(SpatialQuery<?> q, AABB aabb, Object elem) {
        return ((SpatialQuery<Object>) q).queryElement(aabb, elem);
    }

    /**
     * The same query without the IndexedAABB overload, so the combinators take their other branch.
     */
    private static SpatialQuery<Object> slow(final SpatialQuery<Object> q) {
        // Only the two plain methods are overridden, so this wrapper is no FastSpatialQuery even
        // when q is one.
        return new SpatialQuery<Object>() {
            @Override
            public QueryResult queryContainer(AABB aabb) {
                return q.queryContainer(aabb);
            }

            @Override
            public boolean queryElement(AABB aabb, Object elem) {
                return q.queryElement(aabb, elem);
            }
        };
    }

    @Test
    public void intersectAndContained() {
        for (SpatialQuery<Object> q : Arrays.<SpatialQuery<Object>>asList(intersect(Q), contained(Q))) {
            // A gap of 0.5 past x = 10 gives NONE.
            container(q, NONE, box(10.5, 12, 0, 10));
            // Touching at x = 10 counts as a meeting, so the answer is SOME.
            container(q, SOME, box(10, 12, 0, 10));
            container(q, SOME, box(-0.5, 10, 2, 3));
            // The container [0, 10] x [2, 3] lies inside Q, so every element in it matches.
            container(q, ALL, box(0, 10, 2, 3));
        }
        assertTrue(element(intersect(Q), box(10, 12, 0, 1), null));
        assertFalse(element(intersect(Q), box(10.5, 12, 0, 1), null));
        assertTrue(element(contained(Q), box(0, 10, 0, 10), null));
        assertFalse(element(contained(Q), box(-0.5, 10, 0, 10), null));
    }

    @Test
    public void containAndEquals() {
        for (SpatialQuery<Object> q : Arrays.<SpatialQuery<Object>>asList(contain(Q), SpatialQueries.equals(Q))) {
            container(q, SOME, box(0, 10, 0, 10));
            // A container narrower than Q can hold no element that contains or equals Q.
            container(q, NONE, box(0, 9.5, 0, 10));
        }
        assertTrue(element(contain(Q), box(-1, 10, 0, 11), null));
        assertFalse(element(contain(Q), box(0.5, 10, 0, 10), null));
        assertTrue(element(SpatialQueries.equals(Q), new AABB2f(0, 10, 0, 10), null));
        // A difference of 0.000001 on one edge already breaks equality.
        assertFalse(element(SpatialQueries.equals(Q), box(0, 10, 0, 10.000001), null));

        // Built from an element and its bounds, the query also compares the element, so "b" fails
        // on the same box.
        final SpatialQuery<Object> elem = SpatialQueries.equals(new ElementAndBounds<>("a", Q));
        assertTrue(element(elem, box(0, 10, 0, 10), "a"));
        assertFalse(element(elem, box(0, 10, 0, 10), "b"));
        assertFalse(element(elem, box(0, 10, 0, 11), "a"));
    }

    @Test
    public void range() {
        final SpatialQuery<Object> q = SpatialQueries.range(Q, 2);
        container(q, NONE, box(12.5, 13, 0, 10));
        container(q, SOME, box(12, 13, 0, 10));
        container(q, NONE, box(11.5, 12, 11.5, 12)); // sqrt(1.5^2 + 1.5^2) > 2
        // Here sqrt(1.4^2 + 1.4^2) is about 1.98, which is within 2.
        container(q, SOME, box(11.4, 12, 11.4, 12));
        // Every point of [10, 12] x [0, 10] is within 2 of Q, so the answer is ALL.
        container(q, ALL, box(10, 12, 0, 10));
        // x = 12.5 is 2.5 away from Q, so only part of this container qualifies.
        container(q, SOME, box(10, 12.5, 0, 10));
        assertTrue(element(q, box(12, 13, 0, 1), null));
        assertFalse(element(q, box(12.5, 13, 0, 1), null));
    }

    @Test
    public void allAndNone() {
        container(ALL_QUERY, ALL, box(100, 101, 0, 1));
        assertTrue(element(ALL_QUERY, box(100, 101, 0, 1), null));
        container(NONE_QUERY, NONE, Q);
        assertFalse(element(NONE_QUERY, Q, null));
    }

    @Test
    public void not() {
        for (SpatialQuery<Object> q : Arrays.asList(intersect(Q), slow(intersect(Q)))) {
            final SpatialQuery<Object> n = SpatialQueries.not(q);
            // A container inside Q can hold nothing that misses Q.
            container(n, NONE, box(2, 3, 2, 3));
            container(n, SOME, box(9, 11, 2, 3));
            container(n, ALL, box(11, 12, 2, 3));
            assertFalse(element(n, box(2, 3, 2, 3), null));
            assertTrue(element(n, box(11, 12, 2, 3), null));
        }
    }

    @Test
    public void and() {
        final AABB right = box(5, 15, 0, 10);
        for (SpatialQuery<Object> q : Arrays.asList(intersect(Q), slow(intersect(Q)))) {
            final SpatialQuery<Object> a = SpatialQueries.and(q, intersect(right));
            // [6, 9] x [1, 2] lies inside both Q and right, so the answer is ALL.
            container(a, ALL, box(6, 9, 1, 2));
            container(a, NONE, box(1, 2, 1, 2));
            container(a, SOME, box(4, 6, 1, 2));
            assertTrue(element(a, box(6, 7, 1, 2), null));
            assertFalse(element(a, box(1, 2, 1, 2), null));

            // Anding with a bounded query yields that query's bounds.
            final BoundedSpatialQuery<Object> b = SpatialQueries.and(q, contained(right));
            assertEquals(right, b.getBounds());
            container(b, SOME, box(4, 6, 1, 2));
            container(b, NONE, box(1, 2, 1, 2));
        }
        final BoundedSpatialQuery<Object> both = SpatialQueries.and(contained(Q), contained(right));
        // The bounds are the overlap of the two regions.
        assertEquals(box(5, 10, 0, 10), both.getBounds());
        container(both, ALL, box(6, 9, 1, 2));
        container(both, SOME, box(4, 6, 1, 2));
        // Contained regions with no overlap reduce to the NONE_QUERY singleton.
        assertSame(NONE_QUERY, SpatialQueries.and(contained(Q), contained(box(11, 12, 0, 1))));
    }

    @Test
    public void or() {
        final AABB far = box(20, 30, 0, 10);
        for (SpatialQuery<Object> q : Arrays.asList(intersect(Q), slow(intersect(Q)))) {
            final SpatialQuery<Object> o = SpatialQueries.or(q, intersect(far));
            container(o, ALL, box(1, 2, 1, 2));
            container(o, NONE, box(12, 15, 1, 2));
            container(o, SOME, box(9, 12, 1, 2));
            assertTrue(element(o, box(25, 26, 1, 2), null));
            assertFalse(element(o, box(15, 16, 1, 2), null));
        }
        final BoundedSpatialQuery<Object> b = SpatialQueries.or(contained(Q), contained(far));
        // The bounds are the box around both regions.
        assertEquals(box(0, 30, 0, 10), b.getBounds());
        container(b, ALL, box(21, 22, 1, 2));
        container(b, SOME, box(9, 12, 1, 2));
    }

    /**
     * The answer of every form of the join, which must agree.
     */
    @SuppressWarnings("unchecked")
    private static boolean join(SpatialJoinQuery<Object, Object> j, AABB a, AABB b) {
        // Every form of the join has to give the same answer as joinElements.
        final boolean res = j.joinElements(a, null, b, null);
        assertEquals(res, j.join(a, b));
        if (j instanceof FastJoinQuery) {
            assertEquals(res, ((FastJoinQuery<Object, Object>) j).join(row(a), 1, row(b), 1));
            assertEquals(res, ((FastJoinQuery<Object, Object>) j).join(a, row(b), 1));
        }
        return res;
    }

    @Test
    public void joins() {
        final AABB a = box(0, 1, 0, 1);
        assertTrue(join(intersect(), a, box(1, 2, 0.5, 3)));
        assertFalse(join(intersect(), a, box(1.5, 2, 0, 1)));
        // The gap on x is exactly 2, which still counts. In the next line the gap is 2.5, which
        // does not.
        assertTrue(join(distance(2), a, box(3, 4, 0, 1)));
        assertFalse(join(distance(2), a, box(3.5, 4, 0, 1)));
        assertTrue(join(distance(2), a, box(2.4, 3, 2.4, 3)));
        assertFalse(join(distance(2), a, box(2.5, 3, 2.5, 3)));
        assertTrue(join(JOIN_ALL_QUERY, a, box(100, 101, 0, 1)));
        assertFalse(join(JOIN_NONE_QUERY, a, a));
    }

    @Test(expected = IllegalArgumentException.class)
    public void negativeDistance() {
        distance(-1);
    }
}
