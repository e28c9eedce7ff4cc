package co.paralleluniverse.spacebase;

/**
 * The changes a transaction may make. They are applied when the transaction body returns.
 */
public interface StoreUpdater<T> {
    SpatialToken insert(T elem, AABB aabb);

    void update(SpatialToken token, AABB newAABB);

    void delete(SpatialToken token);
}
