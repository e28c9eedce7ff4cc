/*
 * Stores a fixed number of 3-D boxes compactly, one unsigned byte per bound, and decodes them to
 * doubles against the array's own box, which it holds by extending AABB3. An entry at index i
 * occupies six consecutive bytes, laid out per dimension as min then max. Writes, raw access and
 * exact comparisons go through CompressedAABBArrays, which receives this object and so sees both
 * the raw bytes and the bounds. Measures such as volume, center and eps-based equality go to
 * AABBArrays, the same helpers the float arrays use. Each read by min(int, int) or max(int, int)
 * decodes with the bounds held at that moment.
 */
package co.paralleluniverse.spacebase;

public class DoubleByteCompressedAABBArray3 extends AABB3 implements CompressedAABBArray {
    /**
     * Raw bound bytes, six per entry: for entry i and dimension d the min is at 6*i + 2*d and the
     * max right after it. Its length fixes the entry count, and being final it is never replaced.
     */
    private final byte[] vals;

    public DoubleByteCompressedAABBArray3(int length) {
        // Two bytes for each of three dimensions per entry; a length of 0 gives an empty array and
        // the loop below does nothing.
        this.vals = new byte[2 * 3 * length];
        // length() and clear(int) are final, so this loop runs this class's versions; every entry
        // starts cleared rather than at raw zero bytes.
        for (int i = 0; i < length(); i++)
            clear(i);
    }

    public DoubleByteCompressedAABBArray3(int length, AABB aabb) {
        // super(aabb) runs first, as Java requires, so the bounds are already set when the entries
        // are cleared.
        super(aabb);
        this.vals = new byte[2 * 3 * length];
        for (int i = 0; i < length(); i++)
            clear(i);
    }

    /**
     * Same as the other constructors, with the bounds given as a min and max per axis in x, y, z
     * order.
     */
    public DoubleByteCompressedAABBArray3(int length, double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        super(minX, maxX, minY, maxY, minZ, maxZ);
        this.vals = new byte[2 * 3 * length];
        for (int i = 0; i < length(); i++)
            clear(i);
    }

    /**
     * Used only by clone; takes the array as given, without clearing any entry, and the bounds
     * it is decoded against.
     */
    private DoubleByteCompressedAABBArray3(byte[] vals, AABB bounds) {
        super(bounds);
        this.vals = vals;
    }

    @Override
    public DoubleByteCompressedAABBArray3 clone() {
        // A fresh byte array, so later writes to the clone or the source don't show in the other.
        final byte[] valsClone = new byte[vals.length];
        System.arraycopy(vals, 0, valsClone, 0, vals.length);
        // Passing this as the bounds makes the clone decode its copied bytes against the same box
        // as the source.
        return new DoubleByteCompressedAABBArray3(valsClone, this);
    }

    @Override
    public boolean isCompressed() {
        // Always true for this class, whose entries hold encoded bytes rather than doubles.
        return true;
    }

    @Override
    public final int length() {
        // Six bytes per entry; for example a 60-byte array holds 10 entries.
        return vals.length / (2 * 3);
    }

    @Override
    public int minRaw(int index, int dim) {
        // Masking with 0xff reads the byte as unsigned, so results run 0 to 255: a stored byte of
        // -1 reads back as 255.
        return vals[2 * 3 * index + (dim << 1)] & 0xff;
    }

    @Override
    public void minRaw(int index, int dim, int value) {
        // The cast keeps only the low 8 bits, so values outside 0 to 255 wrap: 256 is stored as 0
        // and 300 as 44.
        vals[2 * 3 * index + (dim << 1)] = (byte) value;
    }

    @Override
    public int maxRaw(int index, int dim) {
        // The max byte sits one after the min byte of the same dimension; for entry 2, dimension 1
        // that is 6*2 + 2 + 1 = 15.
        return vals[2 * 3 * index + (dim << 1) + 1] & 0xff;
    }

    @Override
    public void maxRaw(int index, int dim, int value) {
        vals[2 * 3 * index + (dim << 1) + 1] = (byte) value;
    }

    @Override
    public void fastCopy(CompressedAABBArray other, int fromInd, int toInd) {
        // Moves the six raw bytes of one entry unchanged; other must be this same class or the
        // cast throws ClassCastException, and the bytes then decode against this array's bounds,
        // not other's.
        System.arraycopy(((DoubleByteCompressedAABBArray3) other).vals, 2 * 3 * fromInd, vals, 2 * 3 * toInd, 2 * 3);
    }

    @Override
    public void clear() {
        // vals is null only while a superclass constructor runs, before this class assigns it; the
        // check lets clear() run at that point without a NullPointerException.
        if (vals != null) {
            for (int i = 0; i < length(); i++)
                clear(i);
        }
        // Entries are cleared first, while the bounds are still in place, then the array's own box
        // is reset.
        super.clear();
    }

    @Override
    public String toString() {
        return super.toString() + " " + AABBArrays.toString(this);
    }

    @Override
    public boolean isValidBounds() {
        // The array's bounds are this object's own box, so the bounds methods map onto the
        // inherited AABB3 methods.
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
        // Tests the whole array's box, not any single entry.
        return contains(aabb);
    }

    @Override
    public boolean boundsContain(AABBArray aabbArray, int index) {
        return contains(aabbArray, index);
    }

    @Override
    public void setBounds(AABB aabb) {
        // A valid box goes to CompressedAABBArrays, which receives both this array and the new
        // box.
        if (aabb.isValid())
            CompressedAABBArrays.setBounds(this, aabb);
        else {
            // An invalid box empties every entry and then the bounds themselves, so no raw byte is
            // kept alongside bounds that aren't valid.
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

    @Override
    public double min(int index, int dim) {
        // Decodes the unsigned min byte of dim through CompressedAABBArrays, which is handed this
        // array and thus its current bounds.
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

    @Override
    public final void clear(int index) {
        // final so the constructors' calls can't reach a subclass override.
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
        // Unlike fastCopy, the source is not cast to this class here; any CompressedAABBArray is
        // handed on to CompressedAABBArrays.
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

    @Override
    public boolean equals(int index, AABB o, double eps) {
        // The eps variants use AABBArrays and a tolerance, while the exact equals above go through
        // CompressedAABBArrays.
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
        // The long-based methods that follow take a value from getRawAABB and pass it to
        // CompressedAABBArrays together with this array.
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
        // Returns the backing array itself, so writes to it change this array's entries directly.
        return vals;
    }
}
