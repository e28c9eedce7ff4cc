package co.paralleluniverse.spacebase;

/**
 * An AABBArray whose bounds are set as doubles.
 */
public interface DoubleAABBArray extends AABBArray {
    void min(int index, int dim, double value);

    void max(int index, int dim, double value);
}
