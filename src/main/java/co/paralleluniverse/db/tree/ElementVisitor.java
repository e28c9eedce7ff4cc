/*
 * Callback interface whose single visit method is handed one element of type T per call.
 */
package co.paralleluniverse.db.tree;

public interface ElementVisitor<T> {
    void visit(T elem);
}
