/*
 * Holds a fixed number of 3-D boxes as floats, six per entry, while extending AABB3f for a box of
 * its own. Values are widened to double on read and taken as float on write. Clearing, validity
 * checks, copy and enlarge go through FloatAABBArrays, which rounds min bounds down and max bounds
 * up when narrowing, so a stored box always covers its source. Tests and measures like contains,
 * overlap and volume go through AABBArrays. Cleared entries hold NaN in every bound and report as
 * invalid.
 */
package co.paralleluniverse.spacebase;

public class FloatAABBArray3 extends AABB3f implements FloatAABBArray {
    /**
     * Entry i, dimension d: min at 6*i + 2*d, max one after it. Its length fixes the entry count.
     */
    private final float[] vals;

    public FloatAABBArray3(int length) {
        // Two bounds for each of three dimensions per entry.
        this.vals = new float[2 * 3 * length];
        // Runs after vals is assigned, so every entry is set to NaN and then the inherited box is
        // reset.
        clear();
    }

    private FloatAABBArray3(float[] vals) {
        // Used only by clone; the given array is kept as is, with no clearing, so the copied
        // entries survive.
        this.vals = vals;
    }

    @Override
    public FloatAABBArray3 clone() {
        // A fresh float array, so the clone and the source don't share entries.
        final float[] valsClone = new float[vals.length];
        System.arraycopy(vals, 0, valsClone, 0, vals.length);
        return new FloatAABBArray3(valsClone);
    }

    @Override
    public boolean isCompressed() {
        // Entries are plain floats with no encoding, so this reports false.
        return false;
    }

    @Override
    public int length() {
        // Six floats per entry: 60 floats give 10 entries.
        return vals.length / (2 * 3);
    }

    @Override
    public double min(int index, int dim) {
        // The float widens to double exactly, so the stored value comes back unchanged.
        return vals[2 * 3 * index + (dim << 1)];
    }

    @Override
    public void min(int index, int dim, float value) {
        // A float parameter: callers with doubles must narrow first, which FloatAABBArrays.copy
        // does by rounding outward.
        vals[2 * 3 * index + (dim << 1)] = value;
    }

    @Override
    public double max(int index, int dim) {
        // For entry 2, dimension 2 the max is at 6*2 + 4 + 1 = 17.
        return vals[2 * 3 * index + (dim << 1) + 1];
    }

    @Override
    public void max(int index, int dim, float value) {
        vals[2 * 3 * index + (dim << 1) + 1] = value;
    }

    @Override
    public void clear() {
        // vals is null only while a superclass constructor runs, before this class assigns it; the
        // check lets clear() run at that point without a NullPointerException.
        if (vals != null) {
            for (int i = 0; i < length(); i++)
                clear(i);
        }
        // Entries first, then the inherited box.
        super.clear();
    }

    @Override
    public String toString() {
        return super.toString() + " " + AABBArrays.toString(this);
    }

    @Override
    public boolean isValid(int index) {
        // False when any bound is NaN, as after clear(int), or when a min is above its max.
        return FloatAABBArrays.isValid(this, index);
    }

    @Override
    public void clear(int index) {
        // Sets both bounds of every dimension to NaN.
        FloatAABBArrays.clear(this, index);
    }

    @Override
    public void copy(int index, AABB aabb) {
        // The source's doubles are narrowed outward, min down and max up, so the entry covers
        // aabb.
        FloatAABBArrays.copy(this, index, aabb);
    }

    @Override
    public void copy(int index, AABBArray aabbArray, int fromInd) {
        FloatAABBArrays.copy(this, index, aabbArray, fromInd);
    }

    @Override
    public void enlarge(int index, AABB aabb) {
        // An invalid entry is replaced by aabb; a valid one is widened to cover both, rounding
        // outward.
        FloatAABBArrays.enlarge(this, index, aabb);
    }

    @Override
    public void enlarge(int index, AABBArray aabbArray, int otherIndex) {
        FloatAABBArrays.enlarge(this, index, aabbArray, otherIndex);

    }

    @Override
    public boolean contained(int index, AABB aabb) {
        // From here on, tests and measures go through AABBArrays, the helpers the compressed
        // arrays also use.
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
        // Returns the backing float array itself; writes to it change entries directly and skip
        // the outward rounding.
        return vals;
    }
}
