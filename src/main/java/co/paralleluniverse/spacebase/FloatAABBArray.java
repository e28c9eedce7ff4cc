package co.paralleluniverse.spacebase;

/**
 * An AABBArray whose bounds are set as floats.
 */
public interface FloatAABBArray extends AABBArray {
    void min(int index, int dim, float value);

    void max(int index, int dim, float value);
}
