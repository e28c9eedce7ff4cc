/*
 * Tests a 2D polygon against axis-aligned boxes and single points. The polygon is given as
 * matching x and y vertex arrays, closed back to the first vertex. The constructor copies the
 * vertices, builds their bounding box and lets initMB precompute each edge's line y = m*x + b.
 * query answers from the bounding box where it can and otherwise probes the four sides of the box
 * with queryVert and queryHoriz, while isIn counts ray crossings.
 */
package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.spacebase.AABB;

import java.util.Arrays;

/**
 * Not a spatial query; only supports query(AABB)
 *
 */
class PolygonQuery<T> {
    /**
     * These are copies, but initMB may shift entries by 1e-12, so they can differ slightly from
     * the caller's values.
     */
    private double[] x;
    private double[] y;
    /**
     * Slope and intercept of edge n, which runs from vertex n to vertex next(n).
     */
    private double[] m;
    private double[] b;
    private final AABB aabb;

    public PolygonQuery(double[] x, double[] y) {
        if (x.length != y.length)
            throw new IllegalArgumentException("x and y arrays are not of the same length.");
        this.x = Arrays.copyOf(x, x.length);
        this.y = Arrays.copyOf(y, y.length);

        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < x.length; i++) {
            minX = Math.min(minX, x[i]);
            minY = Math.min(minY, y[i]);
            maxX = Math.max(maxX, x[i]);
            maxY = Math.max(maxY, y[i]);
        }
        this.aabb = AABB.create(minX, maxX, minY, maxY);

        initMB();
    }

    public QueryResult query(AABB aabb) {
        if (!this.aabb.intersects(aabb))
            return QueryResult.NONE;

        // The polygon lies wholly inside the query box, so the box is only partly covered and the
        // answer is SOME.
        if (aabb.contains(this.aabb))
            return QueryResult.SOME;

        // A side of the query box cut by a polygon edge means partial overlap, so SOME returns at
        // once.
        final QueryResult minX = queryVert(aabb.min(0), aabb.min(1), aabb.max(1));
        if (minX == QueryResult.SOME)
            return QueryResult.SOME;

        final QueryResult maxX = queryVert(aabb.max(0), aabb.min(1), aabb.max(1));
        if (maxX == QueryResult.SOME)
            return QueryResult.SOME;
        // When both vertical sides lie inside the polygon, the answer is ALL without probing the
        // horizontal sides.
        if (minX == QueryResult.ALL && maxX == QueryResult.ALL)
            return QueryResult.ALL;

        final QueryResult minY = queryHoriz(aabb.min(1), aabb.min(0), aabb.max(0));
        if (minY == QueryResult.SOME)
            return QueryResult.SOME;

        final QueryResult maxY = queryHoriz(aabb.max(1), aabb.min(0), aabb.max(0));
        if (maxY == QueryResult.SOME)
            return QueryResult.SOME;

        return QueryResult.NONE;
    }

    /**
     * Casts a ray upward from (xp, yp) and counts the edges it crosses; an odd count means inside.
     * For the square (0,0),(2,0),(2,2),(0,2) and point (1,1), only the bottom and top edges span x
     * = 1, and only the top one is above y = 1, so crossings is 1: inside.
     */
    public boolean isIn(double xp, double yp) {
        final int N = x.length;
        int crossings = 0;
        for (int n = 0; n < N; n++) {
            final int n1 = next(n);

            // The half-open range counts a vertex shared by two edges only once.
            if ((xp >= x[n] && xp < x[n1]) || (xp >= x[n1] && xp < x[n])) // Does the line at xp cross this edge?
            {
                final double yl = m[n] * xp + b[n];
                if (yl > yp)
                    crossings++;
            }
        }
        return ((crossings % 2) != 0);
    }

    private QueryResult queryVert(double xp, double minY, double maxY) // along the vertical line x = xp
    {
        if (xp < aabb.min(0) || xp > aabb.max(0))
            return QueryResult.NONE;

        final int N = x.length;
        int over = 0;
        int under = 0;
        for (int n = 0; n < N; n++) {
            final int n1 = next(n);

            if ((xp >= x[n] && xp < x[n1]) || (xp >= x[n1] && xp < x[n])) // Does the line at xp cross this edge?
            {
                final double yl = m[n] * xp + b[n];
                if (yl >= minY && yl <= maxY)
                    return QueryResult.SOME;

                if (yl > maxY)
                    over++;
                if (yl < minY)
                    under++;
            }
        }

        // Odd crossings both above maxY and below minY mean the whole segment from minY to maxY
        // lies inside the polygon.
        if ((over % 2) != 0 && (under % 2) != 0)
            return QueryResult.ALL;
        return QueryResult.NONE;
    }

    private QueryResult queryHoriz(double yp, double minX, double maxX) // along the horizontal line y = yp
    {
        if (yp < aabb.min(1) || yp > aabb.max(1))
            return QueryResult.NONE;

        final int N = x.length;
        int right = 0;
        int left = 0;
        for (int n = 0; n < N; n++) {
            final int n1 = next(n);

            if ((yp >= y[n] && yp < y[n1]) || (yp >= y[n1] && yp < y[n])) // Does the line at yp cross this edge?
            {
                // Inverts the edge line y = m*x + b to get the x where it meets y = yp.
                final double xl = (yp - b[n]) / m[n];
                if (xl >= minX && xl <= maxX)
                    return QueryResult.SOME;

                if (xl > maxX)
                    right++;
                if (xl < minX)
                    left++;
            }
        }

        if ((right % 2) != 0 && (left % 2) != 0)
            return QueryResult.ALL;
        return QueryResult.NONE;
    }

    private void initMB() {
        final int N = x.length;
        m = new double[N];
        b = new double[N];
        for (int n = 0; n < N; n++) {
            final int n1 = next(n);

            // Vertical or horizontal edges get their end vertex shifted by 1e-12 to keep this
            // denominator, and m in queryHoriz, away from zero; the shift also moves the start of
            // the next edge.
            if (eq(x[n1], x[n])) // vertical line
                x[n1] += 0.000000000001;
            if (eq(y[n1], y[n])) // horizontal line
                y[n1] += 0.000000000001;

            m[n] = (y[n1] - y[n]) / (x[n1] - x[n]);
            b[n] = y[n] - m[n] * x[n];
        }
    }

    /**
     * Wraps the last vertex back to 0, closing the polygon.
     */
    private int next(int i) {
        return (i < x.length - 1) ? i + 1 : 0;
    }

    private static boolean eq(double a, double b) {
        return Math.abs(a - b) < 0.000000000000001;
    }
}
