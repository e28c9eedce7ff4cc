package co.paralleluniverse.db.tree;

/**
 * Called for every node, child entry and element of a tree with their verification info and level.
 */
public interface TreeVisitor<T> {
    void visitNode(Object info, int level);

    void visitChild(Object info, int level);

    void visitElement(Object info, int level, T elem);
}
