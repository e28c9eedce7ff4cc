package co.paralleluniverse.spacebase;

import java.util.Set;

/**
 * Called once with all the results of a query: the elements that may only be read, and updaters
 * for the elements that may be changed.
 */
public interface SpatialSetVisitor<T> {
    void visit(Set<T> resultReadOnly, Set<ElementUpdater<T>> resultForUpdate);
}
