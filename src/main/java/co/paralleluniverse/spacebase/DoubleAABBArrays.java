/*
 * Static helpers for arrays of boxes held as doubles, where NaN in a slot marks it empty. Each
 * helper works only through the dims, min and max accessors of the array it is given. enlarge
 * relies on isValid and on the array's own copy methods.
 */
package co.paralleluniverse.spacebase;

/*package*/ final class DoubleAABBArrays {
    public static boolean isValid(DoubleAABBArray thiz, int index) {
        // A slot is valid only if every dimension has both bounds non-NaN and min <= max. A point
        // box with min == max still counts as valid.
        for (int i = 0; i < thiz.dims(); i++)
            if (Double.isNaN(thiz.min(index, i)) || Double.isNaN(thiz.max(index, i)) || thiz.min(index, i) > thiz.max(index, i))
                return false;
        return true;
    }

    public static void clear(DoubleAABBArray thiz, int index) {
        for (int i = 0; i < thiz.dims(); i++) {
            // NaN makes isValid's checks fail, which is how a cleared slot reads as empty.
            thiz.min(index, i, Double.NaN);
            thiz.max(index, i, Double.NaN);
        }
    }

    public static void copy(DoubleAABBArray thiz, int index, AABB aabb) {
        // Checked only when assertions are enabled.
        assert aabb.dims() == thiz.dims();
        for (int d = 0; d < thiz.dims(); d++) {
            thiz.min(index, d, aabb.min(d));
            thiz.max(index, d, aabb.max(d));
        }
    }

    public static void copy(DoubleAABBArray thiz, int index, AABBArray aabbArray, int fromInd) {
        assert aabbArray.dims() == thiz.dims();
        for (int d = 0; d < thiz.dims(); d++) {
            thiz.min(index, d, aabbArray.min(fromInd, d));
            thiz.max(index, d, aabbArray.max(fromInd, d));
        }
    }

    public static void enlarge(DoubleAABBArray thiz, int index, AABB aabb) {
        assert aabb.dims() == thiz.dims();
        // An empty slot is copied over rather than merged, because Math.min and Math.max return
        // NaN when either argument is NaN and the slot would stay empty. For example, a slot x
        // range of [1,3] enlarged by an aabb x range of [2,5] becomes [1,5].
        if (!isValid(thiz, index))
            thiz.copy(index, aabb);
        else {
            for (int d = 0; d < thiz.dims(); d++) {
                thiz.min(index, d, Math.min(aabb.min(d), thiz.min(index, d)));
                thiz.max(index, d, Math.max(aabb.max(d), thiz.max(index, d)));
            }
        }
    }

    public static void enlarge(DoubleAABBArray thiz, int index, AABBArray aabbArray, int otherIndex) {
        assert aabbArray.dims() == thiz.dims();
        // Same rule as above, for a box taken from another array at otherIndex.
        if (!isValid(thiz, index))
            thiz.copy(index, aabbArray, otherIndex);
        else {
            for (int d = 0; d < thiz.dims(); d++) {
                thiz.min(index, d, Math.min(aabbArray.min(otherIndex, d), thiz.min(index, d)));
                thiz.max(index, d, Math.max(aabbArray.max(otherIndex, d), thiz.max(index, d)));
            }
        }
    }

    private DoubleAABBArrays() {
    }
}
