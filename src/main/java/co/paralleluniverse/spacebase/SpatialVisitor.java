package co.paralleluniverse.spacebase;

/**
 * Called for every element that matches a query, with the element's token.
 */
public interface SpatialVisitor<T> {
    void visit(T elem, SpatialToken token);

    /**
     * Called once after the last element has been visited.
     */
    default void done() {
    }
}
