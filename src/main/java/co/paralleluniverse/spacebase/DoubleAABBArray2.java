/*
 * Keeps a fixed number of two-dimensional boxes as doubles and answers per-slot queries on them.
 * Slot writes such as clear, copy and enlarge go to DoubleAABBArrays, while tests, distances,
 * volumes and margins go to AABBArrays; each helper gets this object and reaches the slots through
 * the indexed min and max accessors. The class is also an AABB2, and that inherited box lives
 * beside the slots, untouched by slot operations except clear().
 */
package co.paralleluniverse.spacebase;

/**
 * Holds length() two-dimensional boxes in one flat double array, four values per box in the order
 * min0, max0, min1, max1. The inherited AABB2 state is separate from these slots.
 */
public class DoubleAABBArray2 extends AABB2 implements DoubleAABBArray {
    /**
     * Fixed in size at construction; getArray hands out this very array, so writes through it
     * change the slots.
     */
    private final double[] vals;

    /**
     * A length of 0 gives an empty array; a negative length makes the array creation throw
     * NegativeArraySizeException. clear() runs only after vals is assigned, so every slot starts
     * cleared.
     */
    public DoubleAABBArray2(int length) {
        // Four doubles per box: two dimensions times a min and a max.
        vals = new double[4 * length];
        clear();
    }

    /**
     * Uses the given array as it is, without copying or clearing, so the slots keep whatever
     * values it holds.
     */
    private DoubleAABBArray2(double[] vals) {
        this.vals = vals;
    }

    /**
     * The slots are copied into a fresh array, so later writes to either object do not reach the
     * other. The inherited AABB2 box is not carried over.
     */
    @Override
    public DoubleAABBArray2 clone() { // deep clone
        double[] valsClone = new double[vals.length];
        System.arraycopy(vals, 0, valsClone, 0, vals.length);
        return new DoubleAABBArray2(valsClone);
    }

    /**
     * Values are stored exactly as given, with no rounding to a coarser form.
     */
    @Override
    public boolean isCompressed() {
        return false;
    }

    // array stuff

    @Override
    public int length() {
        // Exact because the array is always allocated as a multiple of 4.
        return vals.length / 4;
    }

    @Override
    public double min(int index, int dim) {
        // For index 3 and dim 1 this reads 12 + 2 = 14, and the matching max sits at 15.
        return vals[4 * index + (dim << 1)];
    }

    @Override
    public void min(int index, int dim, double value) {
        // Stored with no check that min stays at or below max; validity is judged later by
        // isValid.
        vals[4 * index + (dim << 1)] = value;
    }

    @Override
    public double max(int index, int dim) {
        // A max always sits one place after its min in the same slot.
        return vals[4 * index + (dim << 1) + 1];
    }

    @Override
    public void max(int index, int dim, double value) {
        vals[4 * index + (dim << 1) + 1] = value;
    }

    @Override
    public void clear() {
        // A final field is still null if clear() runs before the constructor body assigns it, as
        // from a superclass constructor. The check skips the slots in that case.
        if (vals != null)
            for (int i = 0; i < length(); i++)
                clear(i);
        // Also resets the inherited AABB2 state, not just the slots.
        super.clear();
    }

    @Override
    public String toString() {
        // Prints the inherited box first, then the slots.
        return super.toString() + " " + AABBArrays.toString(this);
    }

    @Override
    public boolean isValid(int index) {
        // Validity and clearing of a slot are decided by DoubleAABBArrays.
        return DoubleAABBArrays.isValid(this, index);
    }

    @Override
    public void clear(int index) {
        DoubleAABBArrays.clear(this, index);
    }

    @Override
    public void copy(int index, AABB aabb) {
        // Writes go through DoubleAABBArrays, which sets the slot by way of the double setters
        // above.
        DoubleAABBArrays.copy(this, index, aabb);
    }

    @Override
    public void copy(int index, AABBArray aabbArray, int fromInd) {
        DoubleAABBArrays.copy(this, index, aabbArray, fromInd);
    }

    @Override
    public void enlarge(int index, AABB aabb) {
        DoubleAABBArrays.enlarge(this, index, aabb);
    }

    @Override
    public void enlarge(int index, AABBArray aabbArray, int otherIndex) {
        DoubleAABBArrays.enlarge(this, index, aabbArray, otherIndex);
    }

    // delegate

    @Override
    public boolean contained(int index, AABB aabb) {
        // These query methods pass this array and index to AABBArrays, which reads the slot
        // through min and max by index.
        return AABBArrays.contained(this, index, aabb);
    }

    @Override
    public double center(int index, int dim) {
        return AABBArrays.center(this, index, dim);
    }

    @Override
    public boolean contains(int index, AABB aabb) {
        return AABBArrays.contains(this, index, aabb);
    }

    @Override
    public boolean contains(int index, AABBArray aabbArray, int otherIndex) {
        return AABBArrays.contains(this, index, aabbArray, otherIndex);
    }

    @Override
    public void copyTo(int index, AABB aabb) {
        AABBArrays.copyTo(this, index, aabb);
    }

    @Override
    public void enlargeTo(int index, AABB aabb) {
        AABBArrays.enlargeTo(this, index, aabb);
    }

    @Override
    public boolean equals(int index, AABB o, double eps) {
        return AABBArrays.equals(this, index, o, eps);
    }

    @Override
    public boolean equals(int index, AABB aabb) {
        return AABBArrays.equals(this, index, aabb);
    }

    @Override
    public boolean equals(int index, AABBArray aabbArray, int otherIndex, double eps) {
        return AABBArrays.equals(this, index, aabbArray, otherIndex, eps);
    }

    @Override
    public boolean equals(int index, AABBArray aabbArray, int otherIndex) {
        return AABBArrays.equals(this, index, aabbArray, otherIndex);
    }

    @Override
    public AABB get(int index) {
        // Builds a separate AABB from the slot's four values.
        return AABBArrays.get(this, index);
    }

    @Override
    public boolean intersects(int index, AABB aabb) {
        return AABBArrays.intersects(this, index, aabb);
    }

    @Override
    public boolean intersects(int index, AABBArray aabbArray, int otherIndex) {
        return AABBArrays.intersects(this, index, aabbArray, otherIndex);
    }

    // volume stuff

    @Override
    public double margin(int index) {
        return AABBArrays.margin(this, index);
    }

    @Override
    public double margin(int index, DimensionScaler ds) {
        return AABBArrays.margin(this, index, ds);
    }

    @Override
    public double overlap(int index, AABB aabb) {
        return AABBArrays.overlap(this, index, aabb);
    }

    @Override
    public double overlap(int index, AABB aabb, DimensionScaler ds) {
        return AABBArrays.overlap(this, index, aabb, ds);
    }

    @Override
    public double distanceSquared(int index, AABB aabb) {
        return AABBArrays.distanceSquared(this, index, aabb);
    }

    @Override
    public double distanceSquared(int index, AABBArray aabbArray, int otherIndex) {
        return AABBArrays.distanceSquared(this, index, aabbArray, otherIndex);
    }

    @Override
    public double volume(int index) {
        return AABBArrays.volume(this, index);
    }

    @Override
    public double volume(int index, DimensionScaler ds) {
        return AABBArrays.volume(this, index, ds);
    }

    @Override
    public double volumeAfterEnlarge(int index, AABB aabb) {
        // Gives the volume the slot would have once grown to take aabb; the slot itself is left
        // unchanged.
        return AABBArrays.volumeAfterEnlarge(this, index, aabb);
    }

    @Override
    public double volumeAfterEnlarge(int index, AABB aabb, DimensionScaler ds) {
        return AABBArrays.volumeAfterEnlarge(this, index, aabb, ds);
    }

    @Override
    public double volumeAfterEnlarge(int index, AABBArray aabbArray, int otherIndex) {
        return AABBArrays.volumeAfterEnlarge(this, index, aabbArray, otherIndex);
    }

    @Override
    public double volumeAfterEnlarge(int index, AABBArray aabbArray, int otherIndex, DimensionScaler ds) {
        return AABBArrays.volumeAfterEnlarge(this, index, aabbArray, otherIndex, ds);
    }

    @Override
    public Object getArray() {
        // Returns the backing array itself, not a copy, so callers share the slot storage.
        return vals;
    }
}
