package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.util.Debug;

import java.util.NoSuchElementException;

/**
 * An inner node of a tree. It holds up to M() children, each a node or a data element, and lives in
 * a {@link DbStore}. The methods ending in 1 read or write this node's own fields; the forms that
 * take a task are the ones the scheduler calls. The scheduler locks a node together with the
 * siblings on its right links, so these forms read them as one node: index s * M() + i is child i
 * of sibling s (0 is this node). The task is used only to reach the siblings.
 *
 * @param <R> The type of references to nodes of this tree
 * @param <T> The type of the data elements
 */
public abstract class Node<R, T> extends AbstractReferencedObject<R> {
    public abstract int getNumChildren1();

    public abstract R getChild1(int i);

    public abstract void setChild1(int i, R ref);

    public abstract boolean isData1(int i);

    public abstract boolean hasData1();

    public abstract void setData1(int i, boolean value);

    /**
     * Returns -1 when the ref is not a child of this node.
     */
    protected abstract int findEntry1(R ref);

    protected abstract void removeEntry1(int i);

    /**
     * Closes the holes left by removed entries and returns the number of children.
     */
    protected abstract int condenseChildren1();

    /**
     * The node's capacity.
     */
    protected abstract int M();

    /**
     * 0 for a leaf, whose children are all data.
     */
    public abstract int getLevel();

    public abstract void setLevel(int level);

    public abstract boolean isLeaf();

    public abstract boolean isFlag(byte flag);

    public abstract void setFlag(byte flag, boolean value);

    /**
     * The root has no parent.
     */
    public abstract R getParent() throws IKnowWhatImDoing;

    protected abstract void setParent(R parent);

    public abstract R getRightLink();

    public abstract void setRightLink(R rightLink);

    /**
     * Returns the node to its empty state so it can be reused.
     */
    protected abstract void reset();

    /**
     * Brings the node (self), or child index's entry (index &gt;= 0), into the cache ahead of use.
     */
    public abstract void prefetch(int index, boolean self, boolean children);

    /**
     * Called after the node has been written, before its X lock is released.
     */
    public abstract void postWrite(Scheduler.Task<R> task);

    public abstract void beforeUnlockX(Scheduler.Task<R> task);

    /**
     * Rearranges this X-locked node after its children have changed, with its parent (null for
     * the root, or when it is not locked). Returns whether the node changed.
     */
    public abstract boolean rearrangeUp(Scheduler.Task<R> task, Node<R, T> parent, int indexInParent, boolean propagate);

    /**
     * Called on an X-locked parent when its child has changed; returns nonzero when this node
     * changed.
     */
    public abstract int postLockChild(Scheduler.Task<R> task, R child, boolean localOnly);

    public abstract void condenseChildren(Scheduler.Task<R> task);

    /**
     * Adds a node as a child of this one.
     */
    public abstract void insert(Scheduler.Task<R> task, Node<R, T> child);

    /**
     * Splits this full node, adding the new sibling to the parent, where this node is child
     * indexInParent.
     */
    public abstract void propagateOverflow(Scheduler.Task<R> task, Node<R, T> parent, int indexInParent, boolean propagate);

    protected abstract Object getInfoForVerification(Scheduler.Task<R> task);

    protected abstract Object getChildInfoForVerification1(int i);

    /**
     * Checked only when assertions are enabled.
     */
    public abstract void verifyInvariants(Scheduler.Task<R> task, R parent, Object nodeInParent, boolean postWrite);

    public boolean isRoot() throws IKnowWhatImDoing {
        return getParent() == null;
    }

    void setParent(Scheduler.Task<R> task, R parent) {
        if (Debug.isDebug())
            task.record(1, "Node", "setParent", "setting parent of %s to %s", getRef(), parent);
        setParent(parent);
    }

    /**
     * The sibling that holds child index i.
     */
    protected Node<R, T> nodeOf(Scheduler.Task<R> task, int i) {
        Node<R, T> node = this;
        for (int s = i / M(); s > 0; s--)
            node = (Node<R, T>) task.get(node.getRightLink());
        return node;
    }

    public int getNumChildren(Scheduler.Task<R> task) {
        int base = 0;
        Node<R, T> node = this;
        for (; node.getRightLink() != null; base += M())
            node = (Node<R, T>) task.get(node.getRightLink());
        return base + node.getNumChildren1();
    }

    public R getChild(Scheduler.Task<R> task, int i) {
        return nodeOf(task, i).getChild1(i % M());
    }

    public boolean isData(Scheduler.Task<R> task, int i) {
        return nodeOf(task, i).isData1(i % M());
    }

    public boolean hasData(Scheduler.Task<R> task) {
        for (Node<R, T> node = this;; node = (Node<R, T>) task.get(node.getRightLink())) {
            if (node.hasData1())
                return true;
            if (node.getRightLink() == null)
                return false;
        }
    }

    public int findEntry(Scheduler.Task<R> task, R ref) {
        int base = 0;
        for (Node<R, T> node = this;; node = (Node<R, T>) task.get(node.getRightLink()), base += M()) {
            final int i = node.findEntry1(ref);
            if (i >= 0)
                return base + i;
            if (node.getRightLink() == null)
                return -1;
        }
    }

    protected Object getChildInfoForVerification(Scheduler.Task<R> task, int i) {
        return nodeOf(task, i).getChildInfoForVerification1(i % M());
    }

    /**
     * True when no child is a node.
     */
    public boolean isDataOnly(Scheduler.Task<R> task) {
        for (int i = 0; i < getNumChildren(task); i++) {
            if (getChild(task, i) != null && !isData(task, i))
                return false;
        }
        return true;
    }

    /**
     * This node and the nodes reached through its right links.
     */
    public int getNumSiblings(Scheduler.Task<R> task) {
        int n = 1;
        for (R ref = getRightLink(); ref != null; ref = ((Node<R, ?>) task.get(ref)).getRightLink())
            n++;
        return n;
    }

    public Iterator<R, T> iterator(Scheduler.Task<R> task, int startIndex) {
        return new Iterator<R, T>(task, this, startIndex);
    }

    /**
     * Goes over the children of a node and its siblings from a start index, skipping empty slots.
     * next() returns the index of the child as the task forms take it; node() is the node (or
     * sibling) holding it and child() its index there.
     */
    public static class Iterator<R, T> {
        private final Scheduler.Task<R> task;
        private Node<R, T> node;
        private int base; // the index of node's first child
        private int next;
        private int current;

        public Iterator(Scheduler.Task<R> task, Node<R, ?> node, int startIndex) {
            this.task = task;
            reset(node, startIndex);
        }

        public final void reset(Node<R, ?> node, int startIndex) {
            this.node = (Node<R, T>) node;
            this.base = 0;
            this.next = startIndex;
            this.current = -1;
        }

        public boolean hasNext() {
            for (;;) {
                final int i = next - base;
                if (i < node.getNumChildren1()) {
                    if (node.getChild1(i) != null)
                        return true;
                    next++;
                } else if (node.getRightLink() != null) {
                    base += node.M();
                    next = Math.max(next, base);
                    node = (Node<R, T>) task.get(node.getRightLink());
                } else
                    return false;
            }
        }

        public int next() {
            if (!hasNext())
                throw new NoSuchElementException();
            current = next++;
            return current;
        }

        public Node<R, T> node() {
            return node;
        }

        public int child() {
            return current - base;
        }
    }
}
