package co.paralleluniverse.db.tree.monitoring;

/**
 * JMX view of a tree's structure, collected by walking the tree.
 */
public interface TreeStructureMXBean {
    StructuralInfo getStructuralInfo();

    void refresh();
}
