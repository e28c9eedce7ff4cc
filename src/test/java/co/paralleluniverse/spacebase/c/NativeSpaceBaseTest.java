/*
 * Checks that the queries and joins NativeSpaceBase builds from a type name and a native-order
 * buffer answer as their core counterparts do. Each one is probed in 2-D and 3-D with an element
 * just inside and one just outside its boundary on axis 0. A last test captures TKB's printed
 * timing line.
 */
package co.paralleluniverse.spacebase.c;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.SpatialJoinQuery;
import co.paralleluniverse.spacebase.SpatialQuery;
import co.paralleluniverse.spacebase.queries.*;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The stock queries and joins that C builds by type name, with no native peer (peer 0), against
 * their core queries. The store and the natives are never touched.
 */
public class NativeSpaceBaseTest {
    /**
     * Each type name is appended to this prefix, for example PKG + "RangeQuery".
     */
    private static final String PKG = "co.paralleluniverse.spacebase.queries.c.Native";

    /**
     * The values in native byte order, as C writes them.
     */
    private static ByteBuffer buffer(double... values) {
        // Each value takes 8 bytes. flip makes reads start from the first value.
        final ByteBuffer buf = ByteBuffer.allocate(8 * values.length).order(ByteOrder.nativeOrder());
        for (double v : values)
            buf.putDouble(v);
        buf.flip();
        return buf;
    }

    /**
     * [0,10] on every axis, with extra values after the box.
     */
    private static ByteBuffer box(int dim, double... extra) {
        // The buffer holds min and max for each axis in turn. In 2-D with a distance of 2 it reads
        // 0, 10, 0, 10, 2.
        final double[] values = new double[2 * dim + extra.length];
        for (int d = 0; d < dim; d++)
            values[2 * d + 1] = 10;
        System.arraycopy(extra, 0, values, 2 * dim, extra.length);
        return buffer(values);
    }

    /**
     * [min0,max0] on axis 0 and [0,10] on the others.
     */
    private static AABB probe(int dim, double min0, double max0) {
        return NativeAABB.create(dim, min0, max0, 0, 10, 0, 10);
    }

    @Test
    public void stockQueriesAnswerAsTheirCoreQueries() {
        for (int dim = 2; dim <= 3; dim++) {
            final AABB q = probe(dim, 0, 10);
            // type, buffer, core query, axis 0 of an element just inside and just outside the boundary
            final Object[][] table = {
                {"AllQuery", box(dim), new AllQuery<Long>(), 0.0, 10.0, 11.0, 12.0},
                {"ContainedQuery", box(dim), new ContainedQuery<Long>(q), 0.0, 10.0, 0.0, 10.5},
                {"ContainsQuery", box(dim), new ContainsQuery<Long>(q), 0.0, 10.0, 0.0, 9.5},
                {"EqualsQuery", box(dim), new EqualsQuery<Long>(q), 0.0, 10.0, 0.0, 9.5},
                {"IntersectQuery", box(dim), new IntersectQuery<Long>(q), 10.0, 12.0, 10.5, 12.0},
                {"RangeQuery", box(dim, 2.0), new RangeQuery<Long>(q, 2.0), 12.0, 13.0, 12.5, 13.0},};
            for (Object[] row : table) {
                final String at = row[0] + " " + dim + "-D";
                final SpatialQuery<Long> nq = NativeSpaceBase.makeSpatialQuery(0, dim, PKG + row[0], (ByteBuffer) row[1]);
                @SuppressWarnings("unchecked")
                final SpatialQuery<Long> core = (SpatialQuery<Long>) row[2];
                final AABB in = probe(dim, (Double) row[3], (Double) row[4]);
                final AABB out = probe(dim, (Double) row[5], (Double) row[6]);
                for (AABB e : new AABB[]{in, out}) {
                    // On both probes, the element answer and the container answer must match the
                    // core query's.
                    assertEquals(at, core.queryElement(e, 1L), nq.queryElement(e, 1L));
                    assertEquals(at, core.queryContainer(e), nq.queryContainer(e));
                }
                assertTrue(at, nq.queryElement(in, 1L));
                // Only AllQuery accepts the element just outside.
                assertEquals(at, row[0].equals("AllQuery"), nq.queryElement(out, 1L));
            }
        }
    }

    @Test
    public void stockJoinsAnswerAsTheirCoreJoins() {
        // type, core join, axis 0 of the second element just inside and just outside the boundary
        final Object[][] table = {
            {"AllJoin", new AllJoin<Long, Long>(), 11.0, 12.0, 20.0, 21.0},
            {"IntersectJoin", new IntersectJoin<Long, Long>(), 10.0, 12.0, 10.5, 12.0},
            {"DistanceJoin", new DistanceJoin<Long, Long>(2.0), 12.0, 13.0, 12.5, 13.0},};
        for (int dim = 2; dim <= 3; dim++) {
            final AABB q = probe(dim, 0, 10);
            for (Object[] row : table) {
                final String at = row[0] + " " + dim + "-D";
                // Only DistanceJoin reads the buffer: one double, the distance.
                final SpatialJoinQuery<Long, Long> nj = NativeSpaceBase.makeSpatialJoin(0, dim, PKG + row[0], buffer(2.0));
                @SuppressWarnings("unchecked")
                final SpatialJoinQuery<Long, Long> core = (SpatialJoinQuery<Long, Long>) row[1];
                final AABB in = probe(dim, (Double) row[2], (Double) row[3]);
                final AABB out = probe(dim, (Double) row[4], (Double) row[5]);
                for (AABB e : new AABB[]{in, out}) {
                    // Every join is probed against Q on both probes, through joinElements and
                    // through join.
                    assertEquals(at, core.joinElements(q, 1L, e, 2L), nj.joinElements(q, 1L, e, 2L));
                    assertEquals(at, core.join(q, e), nj.join(q, e));
                }
                assertTrue(at, nj.joinElements(q, 1L, in, 2L));
                // Only AllJoin accepts the element 10 to 11 units past Q.
                assertEquals(at, row[0].equals("AllJoin"), nj.joinElements(q, 1L, out, 2L));
            }
        }
    }

    @Test(expected = RuntimeException.class)
    public void unknownTypeFails() {
        // A type name that names no query makes construction throw.
        NativeSpaceBase.makeSpatialQuery(0, 2, PKG + "NoSuchQuery", box(2));
    }

    @Test
    public void tkbPrintsItsTime() throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // System.out is captured and restored in finally, so later tests print normally.
        System.setOut(new PrintStream(bytes, true));
        try {
            TKB.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // \R matches any line break, so the output must be a single line in the form "time: N val
        // = M".
        assertTrue(bytes.toString(), bytes.toString().matches("time: \\d+ val = \\d+\\R"));
    }
}
