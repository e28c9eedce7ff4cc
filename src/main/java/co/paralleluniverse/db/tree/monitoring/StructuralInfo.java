package co.paralleluniverse.db.tree.monitoring;

import java.beans.ConstructorProperties;

/**
 * A snapshot of a tree's structure for JMX: its height, elements, nodes, splits (nodes beyond the
 * first of a right-linked group) and child entries.
 */
public final class StructuralInfo {
    private final int height;
    private final int size;
    private final int nodes;
    private final int splits;
    private final int children;

    @ConstructorProperties({"height", "size", "nodes", "splits", "children"})
    public StructuralInfo(int height, int size, int nodes, int splits, int children) {
        this.height = height;
        this.size = size;
        this.nodes = nodes;
        this.splits = splits;
        this.children = children;
    }

    public int getHeight() {
        return height;
    }

    public int getSize() {
        return size;
    }

    public int getNodes() {
        return nodes;
    }

    public int getSplits() {
        return splits;
    }

    public int getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return "StructuralInfo{height:" + height + " size:" + size + " nodes:" + nodes + " splits:" + splits + " children:" + children + '}';
    }
}
