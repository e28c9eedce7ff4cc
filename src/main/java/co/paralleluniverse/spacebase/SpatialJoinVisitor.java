package co.paralleluniverse.spacebase;

/**
 * Called for every pair of elements that matches a join query.
 */
public interface SpatialJoinVisitor<T1, T2> {
    void visit(T1 elem1, SpatialToken token1, T2 elem2, SpatialToken token2);
}
