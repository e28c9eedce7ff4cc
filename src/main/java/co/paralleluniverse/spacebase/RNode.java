package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.IKnowWhatImDoing;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.Scheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the R-tree: up to M() children (nodes or data elements), each with its box, and the
 * node's own box covering them.
 *
 * A node that has no room for a new entry overflows into a new right sibling, linked by the right
 * link and locked with it; no child moves while the node is locked, as the scheduler keeps children
 * by index. The split comes when the parent next locks the node (postLockChild, or heightenTree for
 * the root): propagateOverflow shares the entries anew among nodes within the m/M fill and hands
 * them to the parent. Until then the node and its siblings are one node to the scheduler (see
 * Node), this node's box covers theirs, and the children of the siblings still have this node as
 * parent. Flags: 1 - the parent's entry for this node is stale (its box changed, or it has right
 * siblings), so a propagation is due; 2 - a right sibling the parent does not hold yet (it has no
 * parent); 8 - considerDemotion, as insertFromAbove was last asked.
 */
abstract class RNode<R, T> extends Node<R, T> implements AABounded, IndexedAABB {
    static final byte STALE_IN_PARENT = 1;
    static final byte RIGHT_SIBLING = 2;
    static final byte CONSIDER_DEMOTION = 8;

    public abstract boolean isCompressed();

    /**
     * Sets the node's box and level; a new node gets a cleared box.
     */
    protected abstract void init(AABB aabb, int level);

    protected abstract void enlargeAABB1(AABB aabb);

    protected abstract void setAABB1(AABB aabb);

    protected abstract double getChildBoundsMin1(int i, int dim);

    protected abstract double getChildBoundsMax1(int i, int dim);

    public abstract AABB getChildBounds1(int i);

    public abstract void setChildBound1(int i, AABB aabb);

    protected abstract void setChildBoundInSplit1(int i, RNode<R, T> other, int otherI);

    public abstract boolean childBoundsContain1(int i, AABB aabb);

    public abstract double childBoundsOverlap1(int i, AABB aabb);

    protected abstract void childBoundsEnlargeAABB1(int i, AABB aabb);

    protected abstract void childBoundsCopyTo1(int i, AABB aabb);

    public abstract boolean childBoundsEqual1(int i, AABB aabb);

    public abstract boolean childBoundsEqual1(int i, AABB aabb, double eps);

    public abstract boolean childBoundsIntersect1(int i, AABB aabb);

    public abstract boolean childBoundsContain1(int i, RNode<R, T> other, int i2);

    public abstract boolean childBoundsIntersect1(int i, RNode<R, T> other, int i2);

    public abstract double childBoundsVolume1(int i);

    public abstract double childBoundsVolumeAfterEnlargement1(int i, AABB addition);

    public abstract double childBoundsVolumeAfterEnlargement1(int i, RNode<R, T> other, int i2);

    protected abstract double childBoundsMin1(int i, int dim);

    protected abstract double childBoundsMax1(int i, int dim);

    protected abstract void clearChildBounds1(int i);

    protected abstract void enlargeChildBounds1(int i, AABB aabb);

    protected abstract void enlargeChildBounds1(int i, RNode<R, T> node, int child);

    public abstract boolean isValidChild1(int child);

    /**
     * Whether child i's box lies inside aabb.
     */
    public abstract boolean childBoundsContained1(int i, AABB aabb);

    public abstract void copyChildBoundsTo1(int i, AABB aabb);

    /**
     * Child entry takes the child's current box.
     */
    protected abstract void reload1(int entry, AABounded child);

    /**
     * Appends an entry after the last slot in use and returns its index.
     */
    protected abstract int insertEntry1(R ref, AABB aabb, boolean isData);

    protected abstract void setEntry1(int index, R ref, AABB aabb, boolean isData);

    /**
     * Recomputes the node's box from its children; returns whether it changed.
     */
    protected abstract boolean adjustNode1();

    ////////////////////////////////////////////////////////////////
    // IndexedAABB: the children's boxes
    @Override
    public double min(int index, int dim) {
        return childBoundsMin1(index, dim);
    }

    @Override
    public double max(int index, int dim) {
        return childBoundsMax1(index, dim);
    }

    @Override
    public boolean intersects(int index, AABB aabb) {
        return childBoundsIntersect1(index, aabb);
    }

    @Override
    public boolean contained(int index, AABB aabb) {
        return childBoundsContained1(index, aabb);
    }

    @Override
    public boolean contains(int index, AABB aabb) {
        return childBoundsContain1(index, aabb);
    }

    ////////////////////////////////////////////////////////////////
    /**
     * A right sibling has no parent either, but is not the root.
     */
    @Override
    public boolean isRoot() throws IKnowWhatImDoing {
        return !isFlag(RIGHT_SIBLING) && super.isRoot();
    }

    /**
     * Nodes live in memory: nothing to bring in.
     */
    @Override
    public void prefetch(int index, boolean self, boolean children) {
    }

    private RNode<R, T> node(Scheduler.Task<R> task, int child) {
        return (RNode<R, T>) nodeOf(task, child);
    }

    private RNode<R, T> right(Scheduler.Task<R> task) {
        return getRightLink() == null ? null : (RNode<R, T>) task.get(getRightLink());
    }

    public boolean childBoundsContain(Scheduler.Task<R> task, int child, AABB aabb) {
        return node(task, child).childBoundsContain1(child % M(), aabb);
    }

    public AABB getChildBounds(Scheduler.Task<R> task, int child) {
        return node(task, child).getChildBounds1(child % M());
    }

    /**
     * The node child whose box grows least to take aabb (on a tie, the smaller one), or -1 when
     * there is no node child.
     */
    public int chooseSubtreeForInsert(Scheduler.Task<R> task, AABB aabb) {
        int best = -1;
        double bestGrowth = Double.POSITIVE_INFINITY;
        double bestVolume = Double.POSITIVE_INFINITY;
        for (Node.Iterator<R, T> it = iterator(task, 0); it.hasNext();) {
            final int i = it.next();
            final RNode<R, T> n = (RNode<R, T>) it.node();
            final int c = it.child();
            if (n.isData1(c))
                continue;
            final boolean valid = n.isValidChild1(c);
            final double volume = valid ? n.childBoundsVolume1(c) : 0;
            final double growth = valid ? n.childBoundsVolumeAfterEnlargement1(c, aabb) - volume : aabb.volume();
            if (growth < bestGrowth || (growth == bestGrowth && volume < bestVolume)) {
                best = i;
                bestGrowth = growth;
                bestVolume = volume;
            }
        }
        return best;
    }

    /**
     * The one child whose box meets aabb, if that box also contains aabb; otherwise -1.
     */
    public int findSingleContainerWithNoOverlaps(Scheduler.Task<R> task, AABB aabb) {
        int found = -1;
        for (Node.Iterator<R, T> it = iterator(task, 0); it.hasNext();) {
            final int i = it.next();
            final RNode<R, T> n = (RNode<R, T>) it.node();
            if (n.childBoundsIntersect1(it.child(), aabb)) {
                if (found >= 0 || !n.childBoundsContain1(it.child(), aabb))
                    return -1;
                found = i;
            }
        }
        return found;
    }

    public void enlargeAABB(Scheduler.Task<R> task, AABB aabb) {
        outgrow(task, aabb);
        enlargeAABB1(aabb);
    }

    public void enlargeChildForInsert(Scheduler.Task<R> task, int child, AABB aabb) {
        final RNode<R, T> n = node(task, child);
        enlargeAABB1(aabb);
        if (n != this)
            n.enlargeAABB1(aabb);
        n.enlargeChildBounds1(child % M(), aabb);
    }

    /**
     * Adds an entry coming from above: a data element (node == null) or the node node, whose ref
     * is ref. CONSIDER_DEMOTION is set to considerDemotion.
     */
    public void insertFromAbove(Scheduler.Task<R> task, R ref, AABB aabb, boolean considerDemotion, Node<R, T> node) {
        setFlag(CONSIDER_DEMOTION, considerDemotion);
        outgrow(task, aabb);
        add(task, ref, aabb, node);
    }

    /**
     * A descent grows a child's entry before it enters the child. Where a descent starts below the
     * root instead (a job descending again from where it bifurcated), no entry was grown: a box
     * growing past it leaves the entry stale.
     */
    private void outgrow(Scheduler.Task<R> task, AABB aabb) {
        try {
            if (aabb.isValid() && !getAABB().contains(aabb) && task.getParent() == null && !isRoot())
                setFlag(STALE_IN_PARENT, true);
        } catch (IKnowWhatImDoing e) {
        }
    }

    @Override
    public void insert(Scheduler.Task<R> task, Node<R, T> child) {
        add(task, child.getRef(), ((RNode<R, T>) child).getAABB(), child);
    }

    /**
     * Removes the data element dataRef, at index child, from this node (or a sibling) and
     * recomputes the boxes. The slot stays empty until the node is unlocked.
     */
    public void delete(Scheduler.Task<R> task, int child, R dataRef) {
        final RNode<R, T> n = node(task, child);
        assert dataRef.equals(n.getChild1(child % M()));
        n.removeEntry1(child % M());
        adjust(task);
    }

    /**
     * The entry goes to this node or the sibling with room whose box grows least; when all are
     * full, it overflows into a new right sibling at the end of the links, so that no child moves
     * while the node is locked. A node entry gets this node as its parent.
     */
    private void add(Scheduler.Task<R> task, R ref, AABB aabb, Node<R, T> node) {
        if (aabb.isValid())
            enlargeAABB1(aabb);
        RNode<R, T> best = null;
        RNode<R, T> last = this;
        double bestGrowth = Double.POSITIVE_INFINITY;
        for (RNode<R, T> n = this; n != null; n = n.right(task)) {
            last = n;
            final double growth = growth(n.getAABB(), aabb);
            if (n.freeSlot() >= 0 && (best == null || growth < bestGrowth)) {
                best = n;
                bestGrowth = growth;
            }
        }
        if (best == null) {
            best = newNode(task);
            best.setFlag(RIGHT_SIBLING, true);
            last.setRightLink(best.getRef());
            setFlag(STALE_IN_PARENT, true);
        }
        best.put(ref, aabb, node == null);
        if (node != null)
            task.setParent(ref, getRef());
    }

    /**
     * A new node, X-locked by the task, at this node's level.
     */
    private RNode<R, T> newNode(Scheduler.Task<R> task) {
        final RNode<R, T> n = (RNode<R, T>) task.<T>createNode();
        n.init(AABB.create(dims()), getLevel());
        return n;
    }

    /**
     * The first empty slot: a hole left by a removal, else the one after the last; -1 when full.
     */
    private int freeSlot() {
        for (int i = 0; i < getNumChildren1(); i++) {
            if (getChild1(i) == null)
                return i;
        }
        return getNumChildren1() < M() ? getNumChildren1() : -1;
    }

    /**
     * Puts an entry in a free slot. The node's box grows first: a compressed node encodes its
     * children's boxes against it.
     */
    int put(R ref, AABB aabb, boolean isData) {
        final int i = freeSlot();
        if (aabb.isValid())
            enlargeAABB1(aabb);
        if (i < getNumChildren1())
            setEntry1(i, ref, aabb, isData);
        else
            insertEntry1(ref, aabb, isData);
        return i;
    }

    /**
     * Hands this node's overflow to the parent, where this node is child indexInParent. The
     * entries of the node and its right siblings are split anew among as few nodes as hold them
     * (this node, the siblings, new nodes) within the m/M fill; each node but this one becomes the
     * parent's child, its children having it as parent, and is unlocked, as it was locked with this
     * node (a sibling left empty is removed). The parent's entry for this node takes the node's
     * box (while descending, it also keeps what it held). The parent's own changes are propagated
     * when it is unlocked (beforeUnlockX), whatever propagate says.
     */
    @Override
    public void propagateOverflow(Scheduler.Task<R> task, Node<R, T> parent1, int indexInParent, boolean propagate) {
        final RNode<R, T> parent = (RNode<R, T>) parent1;
        final boolean outgrown = getAABB().isValid() && !parent.getAABB().contains(getAABB()); // see outgrow
        final List<RNode<R, T>> nodes = new ArrayList<RNode<R, T>>();
        int count = 0;
        for (RNode<R, T> n = this; n != null; n = n.right(task)) {
            nodes.add(n);
            count += n.size();
        }
        if (nodes.size() == 1)
            adjustNode1();
        else {
            while (nodes.size() < (count + M() - 1) / M())
                nodes.add(newNode(task));
            final int k = split(nodes, task.<T>getTree().m());
            setRightLink(null);
            for (int j = 1; j < nodes.size(); j++) {
                final RNode<R, T> n = nodes.get(j);
                final R ref = n.getRef(); // removeFromStore clears it
                n.setRightLink(null);
                n.setFlag(RIGHT_SIBLING, false);
                if (j < k) {
                    for (int i = 0; i < n.getNumChildren1(); i++)
                        task.setParent(n.getChild1(i), n.getRef());
                    parent.add(task, n.getRef(), n.getAABB(), n);
                } else
                    task.removeFromStore(n.getRef());
                task.unlockNodeX(ref);
            }
        }
        // While descending (propagate false), the op that locked this node may have grown its entry
        // for what it brings down: the entry keeps that and takes the node's box too.
        final MutableAABB entry = AABB.dup(getAABB());
        if (!propagate) {
            final AABB grown = parent.getChildBounds(task, indexInParent);
            if (grown.isValid())
                entry.enlarge(grown);
        }
        parent.setChildBounds(task, indexInParent, entry);
        setFlag(STALE_IN_PARENT, false);
        parent.adjust(task);
        if (outgrown)
            parent.setFlag(STALE_IN_PARENT, true);
    }

    /**
     * Quadratic split: the entries of these nodes are shared anew among the first k of them, k the
     * fewest that hold them, each getting at least m (at most half of M(); fewer only when k is 1)
     * and at most M(), so that the boxes grow least. The nodes after the k-th are left empty, and
     * each box is recomputed. Returns k.
     */
    int split(List<RNode<R, T>> nodes, int m) {
        final List<R> refs = new ArrayList<R>();
        final List<AABB> boxes = new ArrayList<AABB>();
        final List<Boolean> data = new ArrayList<Boolean>();
        for (RNode<R, T> n : nodes) {
            for (int i = 0; i < n.getNumChildren1(); i++) {
                if (n.getChild1(i) != null) {
                    refs.add(n.getChild1(i));
                    boxes.add(n.getChildBounds1(i));
                    data.add(n.isData1(i));
                    n.removeEntry1(i);
                }
            }
            n.condenseChildren1();
        }
        final int k = Math.max(1, (refs.size() + M() - 1) / M());
        assert k <= nodes.size();
        final int[] group = new int[refs.size()];
        final int[] all = new int[refs.size()];
        for (int i = 0; i < all.length; i++)
            all[i] = i;
        partition(boxes, all, 0, k, Math.max(1, Math.min(m, M() / 2)), M(), group);
        for (int i = 0; i < group.length; i++)
            nodes.get(group[i]).put(refs.get(i), boxes.get(i), data.get(i));
        for (RNode<R, T> n : nodes)
            n.adjustNode1();
        return k;
    }

    /**
     * Puts the entries of subset into groups first..first+k-1 by halving: each half of the groups
     * gets enough entries for its groups to hold between m and M each.
     */
    private static void partition(List<AABB> boxes, int[] subset, int first, int k, int m, int M, int[] group) {
        if (k == 1) {
            for (int i : subset)
                group[i] = first;
            return;
        }
        final int k1 = k / 2;
        final int k2 = k - k1;
        final int n = subset.length;
        final int min1 = Math.max(k1 * m, n - k2 * M);
        final int min2 = Math.max(k2 * m, n - k1 * M);

        // seeds: the pair that wastes most space in one box
        int seed1 = 0;
        int seed2 = 1;
        double worst = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                final AABB a = boxes.get(subset[i]);
                final AABB b = boxes.get(subset[j]);
                final double waste = unionVolume(a, b) - a.volume() - b.volume();
                if (waste > worst) {
                    worst = waste;
                    seed1 = i;
                    seed2 = j;
                }
            }
        }
        final byte[] side = new byte[n];
        final MutableAABB box1 = AABB.dup(boxes.get(subset[seed1]));
        final MutableAABB box2 = AABB.dup(boxes.get(subset[seed2]));
        side[seed1] = 1;
        side[seed2] = 2;
        int count1 = 1;
        int count2 = 1;
        for (int left = n - 2; left > 0; left--) {
            // the entry that prefers one side most goes there, unless a side needs all that are left
            int next = -1;
            boolean to1 = false;
            double bestDiff = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < n; i++) {
                if (side[i] != 0)
                    continue;
                final double g1 = growth(box1, boxes.get(subset[i]));
                final double g2 = growth(box2, boxes.get(subset[i]));
                if (Math.abs(g1 - g2) > bestDiff) {
                    bestDiff = Math.abs(g1 - g2);
                    next = i;
                    to1 = g1 < g2 || (g1 == g2 && (box1.volume() < box2.volume() || (box1.volume() == box2.volume() && count1 * k2 <= count2 * k1)));
                }
            }
            if (count1 + left <= min1)
                to1 = true;
            else if (count2 + left <= min2)
                to1 = false;
            side[next] = (byte) (to1 ? 1 : 2);
            final AABB box = boxes.get(subset[next]);
            if (to1) {
                if (box.isValid())
                    box1.enlarge(box);
                count1++;
            } else {
                if (box.isValid())
                    box2.enlarge(box);
                count2++;
            }
        }
        final int[] subset1 = new int[count1];
        final int[] subset2 = new int[count2];
        for (int i = 0, i1 = 0, i2 = 0; i < n; i++) {
            if (side[i] == 1)
                subset1[i1++] = subset[i];
            else
                subset2[i2++] = subset[i];
        }
        partition(boxes, subset1, first, k1, m, M, group);
        partition(boxes, subset2, first + k1, k2, m, M, group);
    }

    private void setChildBounds(Scheduler.Task<R> task, int child, AABB aabb) {
        final RNode<R, T> n = node(task, child);
        if (aabb.isValid()) {
            enlargeAABB1(aabb);
            if (n != this)
                n.enlargeAABB1(aabb);
        }
        n.setChildBound1(child % M(), aabb);
    }

    /**
     * Takes the changes of a child that is locked X with its siblings: the entry follows the
     * child's box and the siblings join this node (propagateOverflow); an empty child is removed
     * from the tree. Returns 1 when children were added or removed, else 0 (also when the child is
     * no longer here).
     */
    @Override
    public int postLockChild(Scheduler.Task<R> task, R childRef, boolean localOnly) {
        final int index = findEntry(task, childRef);
        if (index < 0)
            return 0;
        final RNode<R, T> child = (RNode<R, T>) task.get(childRef);
        final boolean hadSiblings = child.getRightLink() != null;
        child.propagateOverflow(task, this, index, !localOnly);
        if (!child.isEmpty())
            return hadSiblings ? 1 : 0;
        node(task, index).removeEntry1(index % M());
        task.removeFromStore(childRef);
        adjust(task);
        return 1;
    }

    /**
     * Removes the empty child nodes this task holds X, closes the holes and recomputes the boxes.
     */
    @Override
    public void condenseChildren(Scheduler.Task<R> task) {
        for (RNode<R, T> n = this; n != null; n = n.right(task)) {
            for (int i = 0; i < n.getNumChildren1(); i++) {
                final R ref = n.getChild1(i);
                if (ref != null && !n.isData1(i) && task.amHoldingX(ref)) {
                    final RNode<R, T> child = (RNode<R, T>) task.get(ref);
                    if (child != null && child.getRightLink() == null && child.isEmpty()) {
                        n.removeEntry1(i);
                        task.removeFromStore(ref);
                    }
                }
            }
            n.condenseChildren1();
        }
        adjust(task);
    }

    /**
     * With no parent this is the root: its right siblings go under a new root (heightenTree), or
     * its single child node becomes the root (shortenTree); an empty root is a leaf. Returns
     * whether this node stopped being the root. With a parent, the parent takes this node's
     * changes, and the result tells whether the parent's children changed.
     */
    @Override
    public boolean rearrangeUp(Scheduler.Task<R> task, Node<R, T> parent, int indexInParent, boolean propagate) {
        if (parent != null)
            return parent.postLockChild(task, getRef(), !propagate) != 0;
        setFlag(STALE_IN_PARENT, false);
        if (getRightLink() != null) {
            task.<T>getTree().heightenTree(task, this);
            return true;
        }
        if (getLevel() > 0 && isEmpty())
            setLevel(0);
        return task.<T>getTree().shortenTree(task, this);
    }

    /**
     * After the node, or data it holds, has been written: each data child's entry takes the
     * data's current box, and the boxes are recomputed.
     */
    @Override
    public void postWrite(Scheduler.Task<R> task) {
        boolean hasData = false;
        for (RNode<R, T> n = this; n != null; n = n.right(task)) {
            for (int i = 0; i < n.getNumChildren1(); i++) {
                if (n.getChild1(i) != null && n.isData1(i)) {
                    final AABounded data = (AABounded) task.get(n.getChild1(i));
                    if (data != null && data.getAABB() != null && data.getAABB().isValid()) {
                        enlargeAABB1(data.getAABB());
                        n.enlargeAABB1(data.getAABB());
                        n.reload1(i, data);
                        hasData = true;
                    }
                }
            }
        }
        if (hasData)
            adjust(task);
    }

    /**
     * Closes the holes left by removals (while the node is locked, the scheduler keeps its children
     * by index) and schedules the propagation of a change the parent has not taken (STALE_IN_PARENT).
     */
    @Override
    public void beforeUnlockX(Scheduler.Task<R> task) {
        if (isDeleted())
            return;
        for (RNode<R, T> n = this; n != null; n = n.right(task))
            n.condenseChildren1();
        if (isFlag(STALE_IN_PARENT) && !task.isBanSchedule())
            task.schedulePropagate(this);
    }

    /**
     * Recomputes the boxes of this node and its siblings from their children, this node's covering
     * theirs; when this node's box changes, the parent's entry is stale.
     */
    private void adjust(Scheduler.Task<R> task) {
        final MutableAABB old = AABB.dup(getAABB());
        adjustNode1();
        for (RNode<R, T> n = right(task); n != null; n = n.right(task)) {
            n.adjustNode1();
            if (n.getAABB().isValid())
                enlargeAABB1(n.getAABB());
        }
        if (old.isValid() != getAABB().isValid() || (old.isValid() && !old.equals(getAABB(), 1e-8)))
            setFlag(STALE_IN_PARENT, true);
    }

    private boolean isEmpty() {
        return size() == 0;
    }

    /**
     * The number of children, holes left out.
     */
    private int size() {
        int size = 0;
        for (int i = 0; i < getNumChildren1(); i++) {
            if (getChild1(i) != null)
                size++;
        }
        return size;
    }

    private static double unionVolume(AABB a, AABB b) {
        double volume = 1;
        for (int d = 0; d < a.dims(); d++)
            volume *= Math.max(a.max(d), b.max(d)) - Math.min(a.min(d), b.min(d));
        return volume;
    }

    /**
     * How much box's volume grows to take add; an empty box grows by all of add, and nothing by an
     * empty add.
     */
    private static double growth(AABB box, AABB add) {
        if (!add.isValid())
            return 0;
        return box.isValid() ? unionVolume(box, add) - box.volume() : add.volume();
    }

    @Override
    protected Object getInfoForVerification(Scheduler.Task<R> task) {
        return AABB.dup(getAABB());
    }

    @Override
    protected Object getChildInfoForVerification1(int i) {
        return getChildBounds1(i);
    }

    /**
     * The node's box covers its children's, and its entry in the parent (nodeInParent, when known)
     * covers the node's unless that entry is stale.
     */
    @Override
    public void verifyInvariants(Scheduler.Task<R> task, R parent, Object nodeInParent, boolean postWrite) {
        if (isDeleted())
            return;
        assert getNumChildren1() <= M();
        for (int i = 0; i < getNumChildren1(); i++)
            assert getChild1(i) == null || covers(getAABB(), getChildBounds1(i)) : "child " + i + " " + getChildBounds1(i) + " outside node " + getAABB();
        assert nodeInParent == null || isFlag(STALE_IN_PARENT) || covers((AABB) nodeInParent, getAABB()) : "node " + getAABB() + " outside its entry " + nodeInParent;
    }

    private static boolean covers(AABB outer, AABB inner) {
        if (!inner.isValid())
            return true;
        if (!outer.isValid())
            return false;
        for (int d = 0; d < inner.dims(); d++) {
            final double eps = 1e-6 * (1 + Math.abs(inner.min(d)) + Math.abs(inner.max(d)));
            if (outer.min(d) > inner.min(d) + eps || outer.max(d) < inner.max(d) - eps)
                return false;
        }
        return true;
    }
}
