/*
 * Static helpers the float box arrays share for validity, clearing, copying and enlarging one
 * entry. Every bound written from a double goes through doubleToFloatFloor for a min or
 * doubleToFloatCeil for a max, so the stored float box always covers the double box it came from.
 * NaN passes through both helpers unchanged.
 */
package co.paralleluniverse.spacebase;

final class FloatAABBArrays {

    public static boolean isValid(FloatAABBArray arr, int index) {
        // NaN in either bound, or a min above its max, makes the entry invalid; with zero
        // dimensions the loop doesn't run and the entry counts as valid.
        for (int i = 0; i < arr.dims(); i++)
            if (Double.isNaN(arr.min(index, i)) || Double.isNaN(arr.max(index, i)) || arr.min(index, i) > arr.max(index, i))
                return false;
        return true;
    }

    public static void clear(FloatAABBArray arr, int index) {
        for (int i = 0; i < arr.dims(); i++) {
            // NaN marks a cleared bound, which isValid then reports as invalid.
            arr.min(index, i, Float.NaN);
            arr.max(index, i, Float.NaN);
        }
    }

    public static void copy(FloatAABBArray arr, int index, AABB aabb) {
        // Checked only when assertions are enabled.
        assert aabb.dims() == arr.dims();
        for (int d = 0; d < arr.dims(); d++) {
            // Narrowing rounds min down and max up, so the stored box holds the source box.
            // Doubles beyond float range become infinity outwards.
            arr.min(index, d, doubleToFloatFloor(aabb.min(d)));
            arr.max(index, d, doubleToFloatCeil(aabb.max(d)));
        }
    }

    public static void copy(FloatAABBArray arr, int index, AABBArray aabbArray, int fromInd) {
        assert aabbArray.dims() == arr.dims();
        for (int d = 0; d < arr.dims(); d++) {
            arr.min(index, d, doubleToFloatFloor(aabbArray.min(fromInd, d)));
            arr.max(index, d, doubleToFloatCeil(aabbArray.max(fromInd, d)));
        }
    }

    public static void enlarge(FloatAABBArray arr, int index, AABB aabb) {
        assert aabb.dims() == arr.dims();
        // An invalid entry is replaced outright: Math.min and Math.max return NaN if either
        // argument is NaN, so merging with a cleared entry would leave it NaN.
        if (!isValid(arr, index))
            arr.copy(index, aabb);
        else {
            for (int d = 0; d < arr.dims(); d++) {
                // The stored float widens exactly, but the other double may fall between floats,
                // so the merged value is rounded outward again.
                arr.min(index, d, doubleToFloatFloor(Math.min(aabb.min(d), arr.min(index, d))));
                arr.max(index, d, doubleToFloatCeil(Math.max(aabb.max(d), arr.max(index, d))));
            }
        }
    }

    public static void enlarge(FloatAABBArray arr, int index, AABBArray aabbArray, int otherIndex) {
        assert aabbArray.dims() == arr.dims();
        if (!isValid(arr, index))
            arr.copy(index, aabbArray, otherIndex);
        else {
            for (int d = 0; d < arr.dims(); d++) {
                arr.min(index, d, doubleToFloatFloor(Math.min(aabbArray.min(otherIndex, d), arr.min(index, d))));
                arr.max(index, d, doubleToFloatCeil(Math.max(aabbArray.max(otherIndex, d), arr.max(index, d))));
            }
        }
    }

    /**
     * The greatest float not above x (the cast rounds to the nearest).
     */
    static float doubleToFloatFloor(double x) {
        // Example: x = 0.1 casts to 0.100000001490116..., which is above x, so the result is the
        // next float down, 0.0999999940395...
        final float f = (float) x;
        // A NaN x compares false here and comes back as NaN.
        return f > x ? Math.nextDown(f) : f;
    }

    /**
     * The least float not below x.
     */
    static float doubleToFloatCeil(double x) {
        final float f = (float) x;
        // For x = 0.1 the cast already lies above x and is returned unchanged.
        return f < x ? Math.nextUp(f) : f;
    }

    private FloatAABBArrays() {
    }

}
