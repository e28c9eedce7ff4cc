package co.paralleluniverse.spacebase;

/**
 * An axis-aligned bounding box of 2 or 3 dimensions. The mutators are protected here; MutableAABB
 * declares them public. The generic methods read any box through dims, min and max.
 */
public abstract class AABB {
    /**
     * Returns a cleared (NaN, invalid) double-precision box, ready to be enlarged or filled.
     */
    public static MutableAABB create(int dims) {
        final MutableAABB aabb;
        switch (dims) {
            case 2:
                aabb = new AABB2();
                break;
            case 3:
                aabb = new AABB3();
                break;
            default:
                throw new IllegalArgumentException("Unsupported dimension: " + dims);
        }
        aabb.clear();
        return aabb;
    }

    public static MutableAABB create(double minX, double maxX, double minY, double maxY) {
        return new AABB2(minX, maxX, minY, maxY);
    }

    public static MutableAABB create(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        return new AABB3(minX, maxX, minY, maxY, minZ, maxZ);
    }

    /**
     * A double-precision copy of any box.
     */
    public static MutableAABB dup(AABB aabb) {
        final MutableAABB copy = create(aabb.dims());
        copy.copy(aabb);
        return copy;
    }

    /**
     * The smallest box enclosing all the given boxes.
     */
    public static AABB union(AABB... aabbs) {
        final MutableAABB union = create(aabbs[0].dims());
        for (AABB aabb : aabbs)
            union.enlarge(aabb);
        return union;
    }

    /**
     * The common part of two boxes; invalid (a min above its max) when they are disjoint.
     */
    public static AABB intersection(AABB aabb1, AABB aabb2) {
        final MutableAABB intersection = create(aabb1.dims());
        for (int d = 0; d < aabb1.dims(); d++) {
            intersection.min(d, Math.max(aabb1.min(d), aabb2.min(d)));
            intersection.max(d, Math.min(aabb1.max(d), aabb2.max(d)));
        }
        return intersection;
    }

    /**
     * Bounds are inclusive: x equal to min or max is in.
     */
    public static boolean in(double x, double min, double max) {
        return x >= min && x <= max;
    }

    /**
     * Whether two ranges share at least one point; touching ranges overlap.
     */
    public static boolean isOverlap(double min1, double max1, double min2, double max2) {
        return min1 <= max2 && min2 <= max1;
    }

    /**
     * Length of the common part of two ranges, 0 if they are disjoint.
     */
    public static double overlap(double min1, double max1, double min2, double max2) {
        return Math.max(0.0, Math.min(max1, max2) - Math.max(min1, min2));
    }

    /**
     * Gap between two ranges, 0 if they overlap.
     */
    public static double distance(double min1, double max1, double min2, double max2) {
        if (max1 < min2)
            return min2 - max1;
        if (max2 < min1)
            return min1 - max2;
        return 0.0;
    }

    public abstract boolean isDouble();

    public abstract int dims();

    public abstract double min(int dim);

    public abstract double max(int dim);

    protected abstract void min(int dim, double value);

    protected abstract void max(int dim, double value);

    public abstract boolean isValid();

    public abstract double volume();

    public abstract double volume(DimensionScaler ds);

    public abstract double margin();

    public abstract double margin(DimensionScaler ds);

    public abstract boolean contains(AABB aabb);

    public abstract double overlap(AABB aabb);

    public abstract double overlap(AABB aabb, DimensionScaler ds);

    protected void clear() {
        for (int d = 0; d < dims(); d++) {
            min(d, Double.NaN);
            max(d, Double.NaN);
        }
    }

    protected void copy(AABB aabb) {
        for (int d = 0; d < dims(); d++) {
            min(d, aabb.min(d));
            max(d, aabb.max(d));
        }
    }

    /**
     * An invalid slot leaves this box cleared.
     */
    protected void copy(AABBArray array, int index) {
        array.copyTo(index, this);
    }

    /**
     * Reads dims() pairs in the order min0, max0, min1, max1, ...
     */
    protected void read(double[] arr, int offset) {
        for (int d = 0; d < dims(); d++) {
            min(d, arr[offset + 2 * d]);
            max(d, arr[offset + 2 * d + 1]);
        }
    }

    protected void read(float[] arr, int offset) {
        for (int d = 0; d < dims(); d++) {
            min(d, arr[offset + 2 * d]);
            max(d, arr[offset + 2 * d + 1]);
        }
    }

    /**
     * Writes in the order that read takes.
     */
    public void write(double[] arr, int offset) {
        for (int d = 0; d < dims(); d++) {
            arr[offset + 2 * d] = min(d);
            arr[offset + 2 * d + 1] = max(d);
        }
    }

    /**
     * A cleared box (NaN min) takes a copy of aabb, as Math.min and Math.max would keep the NaN.
     */
    protected void enlarge(AABB aabb) {
        if (Double.isNaN(min(0)))
            copy(aabb);
        else {
            for (int d = 0; d < dims(); d++) {
                min(d, Math.min(aabb.min(d), min(d)));
                max(d, Math.max(aabb.max(d), max(d)));
            }
        }
    }

    /**
     * Equal bounds pass before the tolerance test, so matching infinities are equal; NaN never is.
     */
    public boolean equals(AABB o, double eps) {
        for (int d = 0; d < dims(); d++) {
            if (!(min(d) == o.min(d) || Math.abs(min(d) - o.min(d)) < eps)
                    || !(max(d) == o.max(d) || Math.abs(max(d) - o.max(d)) < eps))
                return false;
        }
        return true;
    }

    /**
     * Whether this box encloses the slot of array.
     */
    public boolean contains(AABBArray array, int index) {
        return array.contained(index, this);
    }

    /**
     * Touching boxes intersect.
     */
    public boolean intersects(AABB aabb) {
        for (int d = 0; d < dims(); d++) {
            if (!isOverlap(min(d), max(d), aabb.min(d), aabb.max(d)))
                return false;
        }
        return true;
    }

    /**
     * Squared distance between the nearest points of the two boxes, 0 if they intersect.
     */
    public double distanceSquared(AABB aabb) {
        double distanceSquared = 0.0;
        for (int d = 0; d < dims(); d++) {
            final double axisDistance = distance(min(d), max(d), aabb.min(d), aabb.max(d));
            distanceSquared += axisDistance * axisDistance;
        }
        return distanceSquared;
    }

    /**
     * Exact equality of the bounds of any two boxes of the same dimensions.
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof AABB && ((AABB) obj).dims() == dims() && equals((AABB) obj, 0.0));
    }

    @Override
    public int hashCode() {
        int hash = dims();
        for (int d = 0; d < dims(); d++) {
            // + 0.0 turns -0.0 into 0.0, which == (and so equals) takes as the same bound
            hash = 31 * hash + Double.hashCode(min(d) + 0.0);
            hash = 31 * hash + Double.hashCode(max(d) + 0.0);
        }
        return hash;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AABB");
        for (int d = 0; d < dims(); d++)
            sb.append(d == 0 ? "[" : "x[").append(min(d)).append(", ").append(max(d)).append(']');
        return sb.toString();
    }
}
