/*
 * Each helper reads a slot's bounds one axis at a time through min(index, d) and max(index, d),
 * looping from 0 to array.dims(), and writes into an AABB through its min and max setters. The
 * dimension asserts run only with assertions enabled. Only get, copyTo, volume, toString and the
 * validity test in enlargeTo look at isValid; margin, center, the contains, intersects, overlap,
 * distance and volumeAfterEnlarge helpers use whatever numbers the slots hold, so NaN bounds
 * spread into their results. The two-argument equals overloads fix the tolerance at 1e-8.
 */
package co.paralleluniverse.spacebase;

/**
 * Static helpers that work on any AABBArray only through dims, min, max and isValid.
 */
final class AABBArrays {
    /**
     * Allocates a new AABB through AABB.create with the array's dimension count, so the caller
     * owns the result and later changes to the slot do not reach it.
     */
    public static AABB get(AABBArray array, int index) {
        final int dims = array.dims();
        final AABB aabb = AABB.create(dims);
        // An invalid slot yields a cleared AABB, so callers see NaN rather than whatever numbers
        // the slot still stores.
        if (!array.isValid(index)) {
            aabb.clear();
            return aabb;
        }
        // Bounds are written per axis, min before max, through the AABB setters rather than a bulk
        // copy.
        for (int d = 0; d < dims; d++) {
            aabb.min(d, array.min(index, d));
            aabb.max(d, array.max(index, d));
        }
        return aabb;
    }

    /**
     * Empties slots one at a time through clear(int); a zero-length array is left as it is.
     */
    public static void clearAll(AABBArray array) {
        final int len = array.length();
        for (int i = 0; i < len; i++)
            array.clear(i);
    }

    /**
     * Writes into the caller's AABB instead of allocating a new one.
     */
    static void copyTo(AABBArray array, int index, AABB aabb) {
        // The loop runs to array.dims(), so the target must have at least that many dimensions
        // when assertions are off.
        assert aabb.dims() == array.dims();
        if (!array.isValid(index)) {
            aabb.clear();
            return;
        }
        for (int d = 0; d < array.dims(); d++) {
            aabb.min(d, array.min(index, d));
            aabb.max(d, array.max(index, d));
        }
    }

    /**
     * A difference exactly equal to eps passes, because the test is strictly greater than. With
     * eps 1e-8, bounds 1.0 and 1.0 + 5e-9 match. The loop returns false at the first bound that
     * fails, so two cleared slots never compare equal.
     */
    static boolean equals(AABBArray array, int index, AABB o, double eps) {
        assert o.dims() == array.dims();
        final int dims = array.dims();
        for (int d = 0; d < dims; d++) {
            // The NaN test is needed because NaN > eps is false. A NaN bound on either side fails,
            // and so do matching infinities, since their difference is NaN.
            double minDiff = Math.abs(array.min(index, d) - o.min(d));
            if (minDiff > eps || Double.isNaN(minDiff))
                return false;

            double maxDiff = Math.abs(array.max(index, d) - o.max(d));
            if (maxDiff > eps || Double.isNaN(maxDiff))
                return false;
        }
        return true;
    }

    public static boolean equals(AABBArray array, int index, AABB aabb) {
        // The default tolerance is 1e-8 per bound.
        return equals(array, index, aabb, 1e-8);
    }

    /**
     * Both sides are read through accessors, so slots from two arrays with different storage can
     * be compared.
     */
    static boolean equals(AABBArray array, int index, AABBArray aabbArray, int otherIndex, double eps) {
        assert aabbArray.dims() == array.dims();
        final int dims = array.dims();
        for (int d = 0; d < dims; d++) {
            double minDiff = Math.abs(array.min(index, d) - aabbArray.min(otherIndex, d));
            if (minDiff > eps || Double.isNaN(minDiff))
                return false;

            double maxDiff = Math.abs(array.max(index, d) - aabbArray.max(otherIndex, d));
            if (maxDiff > eps || Double.isNaN(maxDiff))
                return false;
        }
        return true;
    }

    public static boolean equals(AABBArray array, int index, AABBArray aabbArray, int otherIndex) {
        return equals(array, index, aabbArray, otherIndex, 1e-8);
    }

    public static double volume(AABBArray array, int index) {
        // An invalid slot gives 0. Otherwise the extents multiply, so a 2 by 3 slot gives 6.
        if (!array.isValid(index))
            return 0.0;

        double volume = 1.0;
        // A zero extent on any axis makes the product 0, so a point slot has volume 0 even though
        // it is valid.
        for (int d = 0; d < array.dims(); d++)
            volume *= array.max(index, d) - array.min(index, d);
        return volume;
    }

    /**
     * Each extent passes through ds.scaleLength with its axis index before it is multiplied in.
     */
    public static double volume(AABBArray array, int index, DimensionScaler ds) {
        if (!array.isValid(index))
            return 0.0;

        double volume = 1.0;
        for (int d = 0; d < array.dims(); d++)
            volume *= ds.scaleLength(d, array.max(index, d) - array.min(index, d));
        return volume;
    }

    /**
     * There is no validity check; an empty slot's NaN bounds give NaN.
     */
    public static double margin(AABBArray array, int index) {
        // Sum of extents; a 2 by 3 slot gives 5. An inverted axis, with max below min, subtracts
        // from the total.
        double margin = 0.0;
        for (int d = 0; d < array.dims(); d++)
            margin += (array.max(index, d) - array.min(index, d));
        return margin;
    }

    public static double margin(AABBArray array, int index, DimensionScaler ds) {
        double margin = 0.0;
        for (int d = 0; d < array.dims(); d++)
            margin += ds.scaleLength(d, array.max(index, d) - array.min(index, d));
        return margin;
    }

    /**
     * No validity check is made, so an empty slot gives NaN.
     */
    public static double center(AABBArray array, int index, int dim) {
        // Midpoint of the axis; min 2 and max 6 give 4.
        return (array.max(index, dim) + array.min(index, dim)) / 2;
    }

    /**
     * The caller's AABB is grown and the slot is left unchanged. If the target is valid but the
     * slot is empty, Math.min and Math.max carry the slot's NaN into the target.
     */
    public static void enlargeTo(AABBArray array, int index, AABB aabb) {
        assert aabb.dims() == array.dims();
        // An invalid target is overwritten, because Math.min and Math.max with a NaN bound would
        // keep it NaN.
        if (!aabb.isValid())
            copyTo(array, index, aabb);
        else {
            // Per axis the target takes the smaller min and the larger max; a target [0, 1] and a
            // slot [2, 3] become [0, 3].
            for (int d = 0; d < array.dims(); d++) {
                aabb.min(d, Math.min(aabb.min(d), array.min(index, d)));
                aabb.max(d, Math.max(aabb.max(d), array.max(index, d)));
            }
        }
    }

    /**
     * Both ends of the slot on each axis must lie in aabb's range on that axis; the first failing
     * axis returns false.
     */
    public static boolean contained(AABBArray array, int index, AABB aabb) {
        assert aabb.dims() == array.dims();
        for (int d = 0; d < array.dims(); d++) {
            if (!AABB.in(array.min(index, d), aabb.min(d), aabb.max(d)) || !AABB.in(array.max(index, d), aabb.min(d), aabb.max(d)))
                return false;
        }
        return true;
    }

    /**
     * The roles are swapped from contained: both ends of aabb on each axis must lie in the slot's
     * range.
     */
    public static boolean contains(AABBArray array, int index, AABB aabb) {
        assert aabb.dims() == array.dims();
        for (int d = 0; d < array.dims(); d++) {
            if (!AABB.in(aabb.min(d), array.min(index, d), array.max(index, d)) || !AABB.in(aabb.max(d), array.min(index, d), array.max(index, d)))
                return false;
        }
        return true;
    }

    /**
     * Same test as the AABB form, with the inner box read from another array's slot.
     */
    public static boolean contains(AABBArray array, int index, AABBArray aabbArray, int otherIndex) {
        assert aabbArray.dims() == array.dims();
        for (int d = 0; d < array.dims(); d++) {
            if (!AABB.in(aabbArray.min(otherIndex, d), array.min(index, d), array.max(index, d)) || !AABB.in(aabbArray.max(otherIndex, d), array.min(index, d), array.max(index, d)))
                return false;
        }
        return true;
    }

    /**
     * Boxes intersect only when every axis overlaps, so a gap on any single axis returns false
     * before the remaining axes are checked.
     */
    public static boolean intersects(AABBArray array, int index, AABB aabb) {
        assert aabb.dims() == array.dims();
        for (int d = 0; d < array.dims(); d++) {
            if (!AABB.isOverlap(aabb.min(d), aabb.max(d), array.min(index, d), array.max(index, d)))
                return false;
        }
        return true;
    }

    public static boolean intersects(AABBArray array, int index, AABBArray aabbArray, int otherIndex) {
        assert aabbArray.dims() == array.dims();
        for (int d = 0; d < array.dims(); d++) {
            if (!AABB.isOverlap(aabbArray.min(otherIndex, d), aabbArray.max(otherIndex, d), array.min(index, d), array.max(index, d)))
                return false;
        }
        return true;
    }

    public static double volumeAfterEnlarge(AABBArray array, int index, AABB aabb) {
        assert aabb.dims() == array.dims();
        // Volume of the box enclosing both, computed without building it. [0,1]x[0,1] and
        // [2,3]x[0,1] give 3 x 1 = 3. There is no validity check, so NaN bounds give NaN.
        double volume = 1.0;
        for (int d = 0; d < array.dims(); d++) {
            volume *= Math.max(aabb.max(d), array.max(index, d)) - Math.min(aabb.min(d), array.min(index, d));
        }

        return volume;
    }

    /**
     * Each extent of the enclosing box is scaled by its axis before the product is taken.
     */
    public static double volumeAfterEnlarge(AABBArray array, int index, AABB aabb, DimensionScaler ds) {
        assert aabb.dims() == array.dims();
        double volume = 1.0;
        for (int d = 0; d < array.dims(); d++) {
            volume *= ds.scaleLength(d, Math.max(aabb.max(d), array.max(index, d)) - Math.min(aabb.min(d), array.min(index, d)));
        }

        return volume;
    }

    /**
     * Same enclosing-box volume as the AABB form, reading the second box from another array's
     * slot.
     */
    public static double volumeAfterEnlarge(AABBArray array, int index, AABBArray aabbArray, int otherIndex) {
        assert aabbArray.dims() == array.dims();
        double volume = 1.0;
        for (int d = 0; d < array.dims(); d++) {
            volume *= Math.max(aabbArray.max(otherIndex, d), array.max(index, d)) - Math.min(aabbArray.min(otherIndex, d), array.min(index, d));
        }

        return volume;
    }

    public static double volumeAfterEnlarge(AABBArray array, int index, AABBArray aabbArray, int otherIndex, DimensionScaler ds) {
        assert aabbArray.dims() == array.dims();
        double volume = 1.0;
        for (int d = 0; d < array.dims(); d++) {
            volume *= ds.scaleLength(d, Math.max(aabbArray.max(otherIndex, d), array.max(index, d)) - Math.min(aabbArray.min(otherIndex, d), array.min(index, d)));
        }

        return volume;
    }

    public static double overlap(AABBArray array, int index, AABB aabb) {
        assert aabb.dims() == array.dims();
        // Product of per-axis overlaps, so no overlap on one axis makes the result 0.
        double overlap = 1.0;
        for (int d = 0; d < array.dims(); d++)
            overlap *= AABB.overlap(aabb.min(d), aabb.max(d), array.min(index, d), array.max(index, d));
        return overlap;
    }

    /**
     * Each per-axis overlap is scaled before it is multiplied in, so a zero overlap on any axis
     * still gives 0 if the scaler keeps 0 at 0.
     */
    public static double overlap(AABBArray array, int index, AABB aabb, DimensionScaler ds) {
        assert aabb.dims() == array.dims();
        double overlap = 1.0;
        for (int d = 0; d < array.dims(); d++)
            overlap *= ds.scaleLength(d, AABB.overlap(aabb.min(d), aabb.max(d), array.min(index, d), array.max(index, d)));
        return overlap;
    }

    public static double distanceSquared(AABBArray array, int index, AABB aabb) {
        assert aabb.dims() == array.dims();
        // Sum of squared per-axis distances; axis distances 3 and 4 give 25.
        double distanceSquared = 0.0;
        for (int d = 0; d < array.dims(); d++) {
            // AABB.distance gives the gap between the two intervals on this axis; it is squared
            // and added, so its sign does not matter.
            double axisDistance = AABB.distance(array.min(index, d), array.max(index, d), aabb.min(d), aabb.max(d));
            distanceSquared += axisDistance * axisDistance;
        }

        return distanceSquared;
    }

    /**
     * Parameters are IndexedAABB rather than AABBArray, since only dims, min and max by index are
     * used here.
     */
    public static double distanceSquared(IndexedAABB array, int index, IndexedAABB aabbArray, int otherIndex) {
        assert aabbArray.dims() == array.dims();
        double distanceSquared = 0.0;
        for (int d = 0; d < array.dims(); d++) {
            double axisDistance = AABB.distance(array.min(index, d), array.max(index, d), aabbArray.min(otherIndex, d), aabbArray.max(otherIndex, d));
            distanceSquared += axisDistance * axisDistance;
        }

        return distanceSquared;
    }

    /**
     * Slots print in index order inside parentheses; two one-dimensional slots give ([0.0, 1.0],
     * [2.0, 3.0]), and a zero-length array gives ().
     */
    public static String toString(AABBArray array) {
        final StringBuilder sb = new StringBuilder();
        sb.append('(');
        for (int i = 0; i < array.length(); i++) {
            // An invalid slot prints NaN bounds whatever values it still stores.
            final boolean valid = array.isValid(i);
            for (int d = 0; d < array.dims(); d++) {
                sb.append('[');
                sb.append(valid ? array.min(i, d) : Double.NaN);
                sb.append(", ");
                sb.append(valid ? array.max(i, d) : Double.NaN);
                sb.append(']');
                sb.append('x');
            }
            // Drops the 'x' after the last dimension, giving entries like [0.0, 1.0]x[2.0, 3.0].
            sb.delete(sb.length() - 1, sb.length());
            sb.append(", ");
        }
        // drop the trailing ", " separator, if any element was written
        if (array.length() > 0)
            sb.delete(sb.length() - 2, sb.length());
        sb.append(')');
        return sb.toString();
    }

    /**
     * Static helpers only; no instances.
     */
    private AABBArrays() {
    }
}
