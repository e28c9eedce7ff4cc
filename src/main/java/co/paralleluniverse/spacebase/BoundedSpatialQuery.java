package co.paralleluniverse.spacebase;

/**
 * A query whose matches all lie within known bounds.
 */
public interface BoundedSpatialQuery<T> extends SpatialQuery<T> {
    AABB getBounds();
}
