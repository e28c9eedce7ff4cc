package co.paralleluniverse.spacebase;

/**
 * Scales a length along one dimension, for volumes, margins and overlaps measured in other units.
 */
public interface DimensionScaler {
    double scaleLength(int dim, double length);
}
