package co.paralleluniverse.spacebase;

/**
 * Represents a mutable array of axis-aligned bounding boxes that tracks the bounding box around them.
 */
public interface CompressedAABBArray extends AABBArray {
    boolean isValidBounds();

    double minBound(int dim);

    void minBound(int dim, double value);

    double maxBound(int dim);

    void maxBound(int dim, double value);

    boolean boundsContain(AABB aabb);

    boolean boundsContain(AABBArray a, int index);

    /**
     * Replaces the tracked bounds, which the compressed raw values are relative to.
     */
    void setBounds(AABB aabb);

    void enlargeBounds(AABB aabb);

    void enlargeBounds(AABBArray a, int index);

    int minRaw(int index, int dim);

    void minRaw(int index, int dim, int raw);

    int maxRaw(int index, int dim);

    void maxRaw(int index, int dim, int raw);

    void copyRaw(int toIndex, CompressedAABBArray from, int fromIndex);

    /**
     * Converts a box to the packed long form taken by contains, contained, intersects and
     * volumeAfterEnlarge.
     */
    long getRawAABB(AABB aabb);

    long getRawAABB(int index);

    boolean contains(int i, long raw);

    boolean contained(int i, long raw);

    boolean intersects(int i, long raw);

    double volumeAfterEnlarge(int index, long raw);

    /**
     * Copies the bounding box from the other array to a specified index, without converting the compressed values. <b>this function may only be called
     * when both this object and {@code source} were initialized with the same bounds.</b>
     */
    void fastCopy(CompressedAABBArray source, int sourceIndex, int index);

    boolean tightFit();
}
