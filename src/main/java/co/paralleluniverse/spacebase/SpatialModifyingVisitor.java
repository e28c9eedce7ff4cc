package co.paralleluniverse.spacebase;

/**
 * Called with an updater for every element that matches a query, then done() once.
 */
public interface SpatialModifyingVisitor<T> {
    void visit(ElementUpdater<T> updater);

    void done();
}
