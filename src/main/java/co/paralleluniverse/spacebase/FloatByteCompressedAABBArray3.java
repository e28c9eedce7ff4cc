/*
 * Stores a fixed number of three-dimensional boxes in a byte array, one unsigned byte per
 * coordinate, with the inherited float box holding the bounds that the bytes are decoded against.
 * Each entry takes six bytes, as a min, max pair for each of dimensions 0, 1 and 2. Decoded reads
 * through min and max pass this object to CompressedAABBArrays.decompress as the bounds. Most
 * geometry work is delegated to CompressedAABBArrays for raw comparisons, or to AABBArrays for
 * decoded ones. Both call back into the accessors here.
 */
package co.paralleluniverse.spacebase;

public class FloatByteCompressedAABBArray3 extends AABB3f implements CompressedAABBArray {
    /**
     * Six bytes per entry. The field is final, so the entry count never changes after
     * construction.
     */
    private final byte[] vals;

    /**
     * The array is assigned before the loop because length() reads it. Each entry is then passed
     * through clear(i), so it starts in the empty state that CompressedAABBArrays defines rather
     * than as raw zero bytes.
     */
    public FloatByteCompressedAABBArray3(int length) {
        this.vals = new byte[6 * length];

        for (int i = 0; i < length(); i++)
            clear(i);
    }

    /**
     * Takes its bounds from aabb, then allocates and clears entries like the one-argument
     * constructor.
     */
    public FloatByteCompressedAABBArray3(int length, AABB aabb) {
        super(aabb);
        this.vals = new byte[6 * length];

        for (int i = 0; i < length(); i++)
            clear(i);
    }

    /**
     * The bound arguments come as min, max pairs for each of the three dimensions.
     */
    public FloatByteCompressedAABBArray3(int length, float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
        super(minX, maxX, minY, maxY, minZ, maxZ);
        this.vals = new byte[6 * length];

        for (int i = 0; i < length(); i++)
            clear(i);
    }

    /**
     * Adopts the given array as is, without copying or clearing it, with the bounds it is decoded
     * against.
     */
    private FloatByteCompressedAABBArray3(byte[] vals, AABB bounds) {
        super(bounds);
        this.vals = vals;
    }

    @Override
    public FloatByteCompressedAABBArray3 clone() {
        // The bytes are copied so that edits to the clone never reach this object. Passing this
        // supplies the clone's starting bounds.
        byte[] valsClone = new byte[vals.length];
        System.arraycopy(vals, 0, valsClone, 0, vals.length);
        return new FloatByteCompressedAABBArray3(valsClone, this);
    }

    @Override
    public boolean isCompressed() {
        return true;
    }

    @Override
    public final int length() {
        // Each entry takes six bytes, so a 60-byte array holds 10 entries.
        return vals.length / 6;
    }

    @Override
    public int minRaw(int index, int dim) {
        // An entry starts at 6*index, and each dimension adds two bytes, min first. For example,
        // index 3 and dim 2 read byte 18+4 = 22. Masking with 0xFF gives an unsigned value from 0
        // to 255.
        return vals[6 * index + (dim << 1)] & 0xFF;
    }

    @Override
    public void minRaw(int index, int dim, int value) {
        // The cast keeps only the low eight bits, so a value of 300 would be stored as 44.
        vals[6 * index + (dim << 1)] = (byte) value;
    }

    @Override
    public int maxRaw(int index, int dim) {
        // Uses the minRaw slot plus one, so index 3 and dim 2 read byte 23.
        return vals[6 * index + (dim << 1) + 1] & 0xFF;
    }

    @Override
    public void maxRaw(int index, int dim, int value) {
        vals[6 * index + (dim << 1) + 1] = (byte) value;
    }


    @Override
    public void fastCopy(CompressedAABBArray other, int fromInd, int toInd) {
        // Copies six raw bytes without decoding them, and throws ClassCastException if other is a
        // different class. Decoding uses this array's bounds, so the copied entry only matches the
        // source box when both arrays share the same bounds.
        System.arraycopy(((FloatByteCompressedAABBArray3) other).vals, 6 * fromInd, vals, 6 * toInd, 6);
    }

    @Override
    public void clear() {
        // vals is null in any call made before the field is assigned, such as a call during
        // superclass construction, and the guard skips the entry loop then. Entries are cleared
        // before super.clear() resets the bounds.
        if (vals != null) {
            for (int i = 0; i < length(); i++)
                clear(i);
        }
        super.clear();
    }

    @Override
    public String toString() {
        return super.toString() + " " + AABBArrays.toString(this);
    }

    @Override
    public boolean isValidBounds() {
        // Checks the inherited bounds, not an entry.
        return isValid();
    }

    @Override
    public double minBound(int dim) {
        // Reads the shared bounds; min(int, int) is the per-entry overload.
        return min(dim);
    }

    @Override
    public void minBound(int dim, double value) {
        min(dim, value);
    }

    @Override
    public double maxBound(int dim) {
        return max(dim);
    }

    @Override
    public void maxBound(int dim, double value) {
        max(dim, value);
    }

    @Override
    public boolean boundsContain(AABB aabb) {
        return contains(aabb);
    }

    @Override
    public boolean boundsContain(AABBArray aabbArray, int index) {
        return contains(aabbArray, index);
    }

    @Override
    public void setBounds(AABB aabb) {
        // Invalid boxes cannot serve as bounds, so entries are cleared first. Then only
        // super.clear() runs, which avoids a second pass of the entry loop in clear().
        if (aabb.isValid())
            CompressedAABBArrays.setBounds(this, aabb);
        else {
            AABBArrays.clearAll(this);
            super.clear();
        }
    }

    @Override
    public void enlargeBounds(AABB aabb) {
        CompressedAABBArrays.enlargeBounds(this, aabb);
    }

    @Override
    public void enlargeBounds(AABBArray aabbArray, int index) {
        CompressedAABBArrays.enlargeBounds(this, aabbArray, index);
    }

    //<editor-fold desc="AABBArrayView">
    @Override
    public double min(int index, int dim) {
        // Turns the unsigned byte for this dimension back into a coordinate, with this object
        // supplying the bounds to CompressedAABBArrays.decompress.
        return CompressedAABBArrays.decompress(this, dim, minRaw(index, dim));
    }

    @Override
    public double max(int index, int dim) {
        return CompressedAABBArrays.decompress(this, dim, maxRaw(index, dim));
    }

    @Override
    public void enlarge(int index, AABB aabb) {
        CompressedAABBArrays.enlarge(this, index, aabb);
    }

    @Override
    public void enlarge(int index, AABBArray aabbArray, int otherIndex) {
        CompressedAABBArrays.enlarge(this, index, aabbArray, otherIndex);
    }

    @Override
    public boolean isValid(int index) {
        return CompressedAABBArrays.isValid(this, index);
    }

    /**
     * This method is final because the constructors call it, so a subclass override cannot run
     * during construction.
     */
    @Override
    public final void clear(int index) {
        CompressedAABBArrays.clear(this, index);
    }

    @Override
    public void copy(int index, AABB aabb) {
        CompressedAABBArrays.copy(this, index, aabb);
    }

    @Override
    public void copy(int index, AABBArray aabbArray, int fromInd) {
        CompressedAABBArrays.copy(this, index, aabbArray, fromInd);
    }

    @Override
    public void copyRaw(int index, CompressedAABBArray aabbArray, int fromInd) {
        CompressedAABBArrays.copyRaw(this, index, aabbArray, fromInd);
    }

    @Override
    public boolean tightFit() {
        return CompressedAABBArrays.tightFit(this);
    }

    @Override
    public boolean contained(int index, AABB aabb) {
        return CompressedAABBArrays.contained(this, index, aabb);
    }

    @Override
    public boolean contains(int index, AABB aabb) {
        return CompressedAABBArrays.contains(this, index, aabb);
    }

    @Override
    public boolean contains(int index, AABBArray aabbArray, int otherIndex) {
        return CompressedAABBArrays.contains(this, index, aabbArray, otherIndex);
    }

    @Override
    public boolean intersects(int index, AABB aabb) {
        return CompressedAABBArrays.intersects(this, index, aabb);
    }

    @Override
    public boolean intersects(int index, AABBArray aabbArray, int otherIndex) {
        return CompressedAABBArrays.intersects(this, index, aabbArray, otherIndex);
    }

    @Override
    public boolean equals(int index, AABB aabb) {
        return CompressedAABBArrays.equals(this, index, aabb);
    }
    
    @Override
    public boolean equals(int index, AABBArray aabbArray, int otherIndex) {
        return CompressedAABBArrays.equals(this, index, aabbArray, otherIndex);
    }

    /**
     * The eps overloads work on decoded coordinates through AABBArrays. The exact overloads above
     * go through CompressedAABBArrays.
     */
    @Override
    public boolean equals(int index, AABB aabb, double eps) {
        return AABBArrays.equals(this, index, aabb, eps);
    }

    @Override
    public boolean equals(int index, AABBArray aabbArray, int otherIndex, double eps) {
        return AABBArrays.equals(this, index, aabbArray, otherIndex, eps);
    }

    @Override
    public double center(int index, int dim) {
        return AABBArrays.center(this, index, dim);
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
    public AABB get(int index) {
        return AABBArrays.get(this, index);
    }

    @Override
    public void copyTo(int index, AABB aabb) {
        AABBArrays.copyTo(this, index, aabb);
    }

    @Override
    public void enlargeTo(int index, AABB aabb) {
        AABBArrays.enlargeTo(this, index, aabb);
    }
        //</editor-fold>

    //<editor-fold desc="CompressedAABBArrayView">
    @Override
    public long getRawAABB(AABB aabb) {
        // These overloads take the long produced by getRawAABB in place of an AABB or another
        // array's entry.
        return CompressedAABBArrays.getRawAABB(this, aabb);
    }

    @Override
    public long getRawAABB(int index) {
        return CompressedAABBArrays.getRawAABB(this, index);
    }

    @Override
    public boolean contained(int index, long rawAABB) {
        return CompressedAABBArrays.contained(this, index, rawAABB);
    }

    @Override
    public boolean contains(int index, long rawAABB) {
        return CompressedAABBArrays.contains(this, index, rawAABB);
    }

    @Override
    public boolean intersects(int index, long rawAABB) {
        return CompressedAABBArrays.intersects(this, index, rawAABB);
    }

    @Override
    public double volumeAfterEnlarge(int index, long rawAABB) {
        return CompressedAABBArrays.volumeAfterEnlarge(this, index, rawAABB);
    }
    //</editor-fold>

    @Override
    public Object getArray() {
        // Returns the internal array itself, not a copy. Writes through it change entries
        // directly, following the six-bytes-per-entry layout.
        return vals;
    }
}
