package co.paralleluniverse.spacebase;

/**
 * AABB<sup>[]</sup>
 */
public interface AABBArray extends Cloneable, IndexedAABB {
    /**
     * Every slot has this same dimension count.
     */
    int dims();

    /**
     * Returns the number of slots in this array.
     */
    int length();

    /**
     * index ranges from 0 to length() - 1, and dim from 0 to dims() - 1.
     */
    double min(int index, int dim);

    double max(int index, int dim);

    /**
     * Tells if the AABB at the given index is valid.
     * An invalid AABB is one where one or more of its dimentions' min is NaN or max < min
     */
    boolean isValid(int index);
    
    /**
     * Empties a single slot; clear() empties all of them.
     */
    void clear(int index);

    void copy(int index, AABB aabb);

    void copy(int index, AABBArray aabbArray, int otherIndex);

    void enlarge(int index, AABB aabb);

    void enlarge(int index, AABBArray aabbArray, int otherIndex);

    /**
     * Copies an AABB of array to a new AABB instance.
     */
    AABB get(int index);

    /**
     * Returns the underlying array if available.
     */
    Object getArray();

    void clear();
    
    /**
     * Fills a caller-supplied AABB, avoiding the allocation that get makes.
     */
    void copyTo(int index, AABB aabb);

    boolean equals(int index, AABB aabb, double eps);

    boolean equals(int index, AABB aabb);

    boolean equals(int index, AABBArray aabbArray, int otherIndex, double eps);

    boolean equals(int index, AABBArray aabbArray, int otherIndex);

    double volume(int index);

    double volume(int index, DimensionScaler ds);

    double margin(int index);

    double margin(int index, DimensionScaler ds);

    double center(int index, int dim);
    
    /**
     * Like {@link AABB#enlarge(co.paralleluniverse.spacebase.AABB) aabb.enlarge(this)}, but without allocation
     */
    void enlargeTo(int index, AABB aabb);

    boolean contains(int index, AABB aabb);

    /**
     * contains asks whether the slot encloses aabb; contained asks whether the slot lies inside
     * aabb.
     */
    boolean contained(int index, AABB aabb);

    boolean contains(int index, AABBArray aabbArray, int otherIndex);

    boolean intersects(int index, AABB aabb);

    boolean intersects(int index, AABBArray aabbArray, int otherIndex);
    
    double volumeAfterEnlarge(int index, AABB aabb);

    double volumeAfterEnlarge(int index, AABB aabb, DimensionScaler ds);

    double volumeAfterEnlarge(int index, AABBArray aabbArray, int otherIndex);

    double volumeAfterEnlarge(int index, AABBArray aabbArray, int otherIndex, DimensionScaler ds);

    double overlap(int index, AABB aabb);

    double overlap(int index, AABB aabb, DimensionScaler ds);

    /**
     * Squared, so no square root is taken; compare against a squared radius.
     */
    double distanceSquared(int index, AABB aabb);

    double distanceSquared(int index, AABBArray aabbArray, int otherIndex);

    /**
     * Cloneable declares no clone method, so it is declared here as public with this return type.
     */
    AABBArray clone();
    
    boolean isCompressed();

    boolean isDouble();
}
