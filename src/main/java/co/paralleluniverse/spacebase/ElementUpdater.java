package co.paralleluniverse.spacebase;

/**
 * Gives a visitor one element and lets it move or delete it. The change is applied when the visit
 * ends.
 */
public interface ElementUpdater<T> {
    T elem();

    SpatialToken token();

    void delete();

    void update(AABB newAABB);
}
