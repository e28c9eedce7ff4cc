package co.paralleluniverse.spacebase;

/**
 * Static helpers of the compressed arrays. Each bound of a slot is one step 0..255 of its
 * dimension of the array's bounds: raw r stands for min + r * (max - min) / 255. A slot's min is
 * rounded down and its max up, so the decoded slot always holds the box it was given (within the
 * bounds). A cleared slot has min 255 and max 0 in every dimension. The packed long form holds
 * min and max of dimension d in bits 16d..16d+7 and 16d+8..16d+15.
 */
final class CompressedAABBArrays {
    private static final int MAX_RAW = 0xFF;

    static double decompress(CompressedAABBArray ca, int dim, int raw) {
        final double min = ca.minBound(dim);
        return raw == MAX_RAW ? ca.maxBound(dim) : min + raw * (ca.maxBound(dim) - min) / MAX_RAW;
    }

    /**
     * The raw step of x, rounded down for a min and up for a max, clamped to the bounds. On a
     * degenerate axis every box is the bounds' point, [0, 255].
     */
    private static int compress(CompressedAABBArray ca, int dim, double x, boolean up) {
        final double min = ca.minBound(dim);
        final double extent = ca.maxBound(dim) - min;
        if (!(extent > 0))
            return up ? MAX_RAW : 0;
        final double step = (x - min) / extent * MAX_RAW;
        int raw = (int) Math.max(0, Math.min(MAX_RAW, up ? Math.ceil(step) : Math.floor(step)));
        // rounding may leave the decoded value just past x
        if (up) {
            while (raw < MAX_RAW && decompress(ca, dim, raw) < x)
                raw++;
        } else {
            while (raw > 0 && decompress(ca, dim, raw) > x)
                raw--;
        }
        return raw;
    }

    private static int rawMin(long raw, int dim) {
        return (int) (raw >>> (16 * dim)) & MAX_RAW;
    }

    private static int rawMax(long raw, int dim) {
        return (int) (raw >>> (16 * dim + 8)) & MAX_RAW;
    }

    /**
     * Replaces the bounds and encodes every valid slot again against them.
     */
    static void setBounds(CompressedAABBArray ca, AABB bounds) {
        final AABB[] boxes = new AABB[ca.length()];
        for (int i = 0; i < boxes.length; i++)
            boxes[i] = ca.get(i);
        for (int d = 0; d < ca.dims(); d++) {
            ca.minBound(d, bounds.min(d));
            ca.maxBound(d, bounds.max(d));
        }
        for (int i = 0; i < boxes.length; i++)
            copy(ca, i, boxes[i]);
    }

    static void enlargeBounds(CompressedAABBArray ca, AABB aabb) {
        if (ca.boundsContain(aabb))
            return;
        final MutableAABB bounds = AABB.create(ca.dims());
        for (int d = 0; d < ca.dims(); d++) {
            bounds.min(d, ca.minBound(d));
            bounds.max(d, ca.maxBound(d));
        }
        bounds.enlarge(aabb);
        ca.setBounds(bounds);
    }

    static void enlargeBounds(CompressedAABBArray ca, AABBArray array, int index) {
        enlargeBounds(ca, array.get(index));
    }

    static boolean isValid(CompressedAABBArray ca, int index) {
        if (!ca.isValidBounds())
            return false;
        for (int d = 0; d < ca.dims(); d++) {
            if (ca.minRaw(index, d) > ca.maxRaw(index, d))
                return false;
        }
        return true;
    }

    static void clear(CompressedAABBArray ca, int index) {
        for (int d = 0; d < ca.dims(); d++) {
            ca.minRaw(index, d, MAX_RAW);
            ca.maxRaw(index, d, 0);
        }
    }

    /**
     * An invalid box clears the slot.
     */
    static void copy(CompressedAABBArray ca, int index, AABB aabb) {
        if (!aabb.isValid()) {
            clear(ca, index);
            return;
        }
        for (int d = 0; d < ca.dims(); d++) {
            ca.minRaw(index, d, compress(ca, d, aabb.min(d), false));
            ca.maxRaw(index, d, compress(ca, d, aabb.max(d), true));
        }
    }

    static void copy(CompressedAABBArray ca, int index, AABBArray array, int otherIndex) {
        copy(ca, index, array.get(otherIndex));
    }

    /**
     * Copies the raw steps as they are; both arrays must have the same bounds.
     */
    static void copyRaw(CompressedAABBArray ca, int index, CompressedAABBArray from, int fromIndex) {
        for (int d = 0; d < ca.dims(); d++) {
            ca.minRaw(index, d, from.minRaw(fromIndex, d));
            ca.maxRaw(index, d, from.maxRaw(fromIndex, d));
        }
    }

    static void enlarge(CompressedAABBArray ca, int index, AABB aabb) {
        if (!isValid(ca, index)) {
            copy(ca, index, aabb);
            return;
        }
        for (int d = 0; d < ca.dims(); d++) {
            ca.minRaw(index, d, Math.min(ca.minRaw(index, d), compress(ca, d, aabb.min(d), false)));
            ca.maxRaw(index, d, Math.max(ca.maxRaw(index, d), compress(ca, d, aabb.max(d), true)));
        }
    }

    static void enlarge(CompressedAABBArray ca, int index, AABBArray array, int otherIndex) {
        enlarge(ca, index, array.get(otherIndex));
    }

    /**
     * Whether the valid slots together reach the bounds on every side.
     */
    static boolean tightFit(CompressedAABBArray ca) {
        for (int d = 0; d < ca.dims(); d++) {
            int min = MAX_RAW + 1;
            int max = -1;
            for (int i = 0; i < ca.length(); i++) {
                if (isValid(ca, i)) {
                    min = Math.min(min, ca.minRaw(i, d));
                    max = Math.max(max, ca.maxRaw(i, d));
                }
            }
            if (min != 0 || max != MAX_RAW)
                return false;
        }
        return true;
    }

    static boolean contained(CompressedAABBArray ca, int index, AABB aabb) {
        return isValid(ca, index) && AABBArrays.contained(ca, index, aabb);
    }

    static boolean contains(CompressedAABBArray ca, int index, AABB aabb) {
        return isValid(ca, index) && AABBArrays.contains(ca, index, aabb);
    }

    static boolean contains(CompressedAABBArray ca, int index, AABBArray array, int otherIndex) {
        return isValid(ca, index) && array.isValid(otherIndex) && AABBArrays.contains(ca, index, array, otherIndex);
    }

    static boolean intersects(CompressedAABBArray ca, int index, AABB aabb) {
        return isValid(ca, index) && AABBArrays.intersects(ca, index, aabb);
    }

    static boolean intersects(CompressedAABBArray ca, int index, AABBArray array, int otherIndex) {
        return isValid(ca, index) && array.isValid(otherIndex) && AABBArrays.intersects(ca, index, array, otherIndex);
    }

    /**
     * Equal at the array's precision: the box compresses to the slot's raw steps.
     */
    static boolean equals(CompressedAABBArray ca, int index, AABB aabb) {
        return isValid(ca, index) && aabb.isValid() && getRawAABB(ca, index) == getRawAABB(ca, aabb);
    }

    static boolean equals(CompressedAABBArray ca, int index, AABBArray array, int otherIndex) {
        return equals(ca, index, array.get(otherIndex));
    }

    static long getRawAABB(CompressedAABBArray ca, AABB aabb) {
        long raw = 0;
        for (int d = 0; d < ca.dims(); d++) {
            raw |= (long) compress(ca, d, aabb.min(d), false) << (16 * d);
            raw |= (long) compress(ca, d, aabb.max(d), true) << (16 * d + 8);
        }
        return raw;
    }

    static long getRawAABB(CompressedAABBArray ca, int index) {
        long raw = 0;
        for (int d = 0; d < ca.dims(); d++) {
            raw |= (long) ca.minRaw(index, d) << (16 * d);
            raw |= (long) ca.maxRaw(index, d) << (16 * d + 8);
        }
        return raw;
    }

    static boolean contained(CompressedAABBArray ca, int index, long raw) {
        if (!isValid(ca, index))
            return false;
        for (int d = 0; d < ca.dims(); d++) {
            if (ca.minRaw(index, d) < rawMin(raw, d) || ca.maxRaw(index, d) > rawMax(raw, d))
                return false;
        }
        return true;
    }

    static boolean contains(CompressedAABBArray ca, int index, long raw) {
        if (!isValid(ca, index))
            return false;
        for (int d = 0; d < ca.dims(); d++) {
            if (rawMin(raw, d) < ca.minRaw(index, d) || rawMax(raw, d) > ca.maxRaw(index, d))
                return false;
        }
        return true;
    }

    static boolean intersects(CompressedAABBArray ca, int index, long raw) {
        if (!isValid(ca, index))
            return false;
        for (int d = 0; d < ca.dims(); d++) {
            if (rawMax(raw, d) < ca.minRaw(index, d) || ca.maxRaw(index, d) < rawMin(raw, d))
                return false;
        }
        return true;
    }

    /**
     * Volume of the box enclosing the slot and the raw box; a cleared slot adds nothing.
     */
    static double volumeAfterEnlarge(CompressedAABBArray ca, int index, long raw) {
        double volume = 1.0;
        for (int d = 0; d < ca.dims(); d++) {
            volume *= decompress(ca, d, Math.max(ca.maxRaw(index, d), rawMax(raw, d)))
                    - decompress(ca, d, Math.min(ca.minRaw(index, d), rawMin(raw, d)));
        }
        return volume;
    }

    private CompressedAABBArrays() {
    }
}
