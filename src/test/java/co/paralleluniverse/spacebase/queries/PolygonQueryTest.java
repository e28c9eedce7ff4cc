/*
 * Checks PolygonQuery on a 10 by 10 square, given as x and y arrays, against boxes inside,
 * straddling, enclosing and outside it.
 */
package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.spacebase.AABB;
import org.junit.Test;

import static co.paralleluniverse.db.tree.QueryResult.ALL;
import static co.paralleluniverse.db.tree.QueryResult.NONE;
import static co.paralleluniverse.db.tree.QueryResult.SOME;
import static org.junit.Assert.*;

public class PolygonQueryTest {
    @Test
    public void square() {
        final PolygonQuery<Object> q = new PolygonQuery<>(new double[]{0, 10, 10, 0}, new double[]{0, 0, 10, 10});
        assertEquals(ALL, q.query(AABB.create(2, 3, 2, 3)));
        assertEquals(SOME, q.query(AABB.create(8, 12, 2, 3)));
        // A box enclosing the whole square gives SOME, not ALL, because its corners lie outside
        // the square.
        assertEquals(SOME, q.query(AABB.create(-1, 11, -1, 11)));
        assertEquals(NONE, q.query(AABB.create(12, 13, 2, 3)));
        assertTrue(q.isIn(5, 5));
        assertFalse(q.isIn(15, 5));
    }
}
