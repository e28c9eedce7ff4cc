/*
 * Holds a fixed number of two-dimensional boxes in a byte array, one unsigned byte per bound. The
 * object is itself an AABB2 box, and the bound methods expose that inherited box as the range the
 * bytes are read against. The raw accessors read and write the bytes directly. min and max decode
 * them through CompressedAABBArrays.decompress, which is handed this whole object. Exact tests,
 * copying, clearing and enlarging go to CompressedAABBArrays, while tolerance comparisons and
 * volume math use AABBArrays on the decoded doubles.
 */
package co.paralleluniverse.spacebase;

public class DoubleByteCompressedAABBArray2 extends AABB2 implements CompressedAABBArray {
    /**
     * Four bytes per box in the order min0, max0, min1, max1, so box i starts at 4*i.
     */
    private final byte[] vals;

    public DoubleByteCompressedAABBArray2(int length) {
        vals = new byte[4 * length];
        // length() reads the array just assigned. clear(i) is final, so these loops always run
        // this class's version.
        for (int i = 0; i < length(); i++)
            clear(i);
    }

    public DoubleByteCompressedAABBArray2(int length, AABB aabb) {
        // Takes its bounds from aabb through the AABB2 constructor, then clears every entry.
        super(aabb);
        vals = new byte[4 * length];
        for (int i = 0; i < length(); i++)
            clear(i);
    }

    public DoubleByteCompressedAABBArray2(int length, double minX, double maxX, double minY, double maxY) {
        // Bounds are given as min and max per axis, x first and then y.
        super(minX, maxX, minY, maxY);
        vals = new byte[4 * length];
        for (int i = 0; i < length(); i++)
            clear(i);
    }

    /**
     * Wraps the given bytes without clearing them, decoded against the given bounds.
     */
    private DoubleByteCompressedAABBArray2(byte[] vals, AABB bounds) {
        super(bounds);
        this.vals = vals;
    }

    @Override
    public DoubleByteCompressedAABBArray2 clone() { // deep clone
        byte[] valsClone = new byte[vals.length];
        System.arraycopy(vals, 0, valsClone, 0, vals.length);
        // Passing this as the bounds makes the copy decode its fresh bytes with the same bounds as
        // this array.
        return new DoubleByteCompressedAABBArray2(valsClone, this);
    }

    @Override
    public boolean isCompressed() {
        return true;
    }

    // array stuff

    @Override
    public final int length() {
        // Shifting right by 2 divides by the four bytes per box, so 12 bytes give 3 boxes.
        return vals.length >> 2;
    }

    @Override
    public int minRaw(int index, int dim) {
        // Masking with 0xFF reads the signed byte as 0 to 255, so a stored byte of -1 reads as
        // 255. For box 3, dimension 1, the offset is (3 << 2) + (1 << 1) = 14, and its max sits at
        // 15.
        return vals[(index << 2) + (dim << 1)] & 0xFF;
    }

    @Override
    public void minRaw(int index, int dim, int value) {
        // The cast keeps only the low eight bits, so value should be within 0 to 255. For example,
        // 256 would be stored as 0.
        vals[(index << 2) + (dim << 1)] = (byte) value;
    }

    @Override
    public int maxRaw(int index, int dim) {
        return vals[(index << 2) + (dim << 1) + 1] & 0xFF;
    }

    @Override
    public void maxRaw(int index, int dim, int value) {
        vals[(index << 2) + (dim << 1) + 1] = (byte) value;
    }

    @Override
    public void fastCopy(CompressedAABBArray other, int fromInd, int toInd) {
        // other must be this same class or the cast throws ClassCastException. The four bytes move
        // undecoded, so the copied entry is then read against this array's bounds, not other's.
        System.arraycopy(((DoubleByteCompressedAABBArray2) other).vals, 4 * fromInd, vals, 4 * toInd, 4);
    }

    @Override
    public void clear() {
        // vals is still null if clear() runs from a superclass constructor, and the guard then
        // leaves only the inherited reset.
        if (vals != null)
            for (int i = 0; i < length(); i++)
                clear(i);
        super.clear();
    }

    @Override
    public String toString() {
        return super.toString() + " " + AABBArrays.toString(this);
    }

    // bounds stuff

    @Override
    public boolean isValidBounds() {
        // The bound methods below all act on the inherited AABB2 box.
        return isValid();
    }

    @Override
    public double minBound(int dim) {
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
        // A valid aabb is handed to the helper as the new bounds. An invalid one leaves every
        // entry cleared, followed by the bounds themselves.
        if (aabb.isValid()) // still can be non-tight
            CompressedAABBArrays.setBounds(this, aabb);
        else {
            AABBArrays.clearAll(this); // sets invalid
            super.clear(); // sets singular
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

    // array stuff

    @Override
    public double min(int index, int dim) {
        // The byte is decoded by the helper, which receives this array as well as the dimension
        // and raw value, so the result is not fixed by the byte alone.
        return CompressedAABBArrays.decompress(this, dim, minRaw(index, dim));
    }

    @Override
    public double max(int index, int dim) {
        return CompressedAABBArrays.decompress(this, dim, maxRaw(index, dim));
    }

    @Override
    public void enlarge(int index, AABB aabb) {
        // Enlarging, validity, clearing and copying go through CompressedAABBArrays, which gets
        // the whole array and so has both the raw bytes and the bounds.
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
        // Unlike fastCopy, this accepts any CompressedAABBArray and leaves the work to the helper.
        CompressedAABBArrays.copyRaw(this, index, aabbArray, fromInd);
    }

    @Override
    public boolean tightFit() {
        return CompressedAABBArrays.tightFit(this);
    }

    // delegate

    @Override
    public boolean contained(int index, AABB aabb) {
        // The exact containment, intersection and equality tests use CompressedAABBArrays. The eps
        // comparisons and volume methods further down use AABBArrays on decoded doubles.
        return CompressedAABBArrays.contained(this, index, aabb);
    }

    @Override
    // index aabb contains other aabb
    public boolean contains(int index, AABB aabb) {
        return CompressedAABBArrays.contains(this, index, aabb);
    }

    @Override
    // aabb at index contains aabb at otherIndex of aabbArray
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

    @Override
    public boolean equals(int index, AABB o, double eps) {
        return AABBArrays.equals(this, index, o, eps);
    }

    @Override
    public boolean equals(int index, AABBArray aabbArray, int otherIndex, double eps) {
        return AABBArrays.equals(this, index, aabbArray, otherIndex, eps);
    }

    @Override
    public double center(int index, int dim) {
        return AABBArrays.center(this, index, dim);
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

    @Override
    public long getRawAABB(AABB aabb) {
        // The long overloads below take a box in the form getRawAABB returns, built either from an
        // outside box or from an entry by index, with this array passed to the helper in both
        // cases.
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

    @Override
    public Object getArray() {
        // Returns the live byte array, not a copy, so writes through it change the stored entries
        // directly.
        return vals;
    }
}
