/*
 * An R-tree node that keeps up to M child references in an array and their bounding boxes in a
 * parallel AABBArray, which also serves as the node's own box. A bitmask records which children
 * are data entries rather than nodes. insertEntry1 appends at numChildren; removeEntry1 and
 * setChild1(null) leave holes that condenseChildren1 packs back to the front. Every mutator calls
 * setDirty, and adjustNode1 recomputes the node's own box from its valid children.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.util.Bits;
import co.paralleluniverse.db.tree.Scheduler;

class ArrayRNode<R, T> extends RNode<R, T> implements Cloneable {
    /**
     * One object holds both the children's boxes and the node's own box (getAABB casts it to
     * AABB); a compressed array encodes the children relative to that own box.
     */
    private final AABBArray childrenBounds;
    private final R[] children;
    /**
     * Bit i set means child i is a data entry; an int has 32 bits, matching the builder's maximum
     * node width of 32.
     */
    private int dataBits = 0; // we allow only up to 32 children
    private int level;
    /**
     * Volatile, so a parent set on one thread is seen by getParent on another.
     */
    private volatile R parent;
    private R rightLink;
    /**
     * A byte suffices because the child count never exceeds the node width, at most 32.
     */
    private byte numChildren = 0;
    private byte flags;  // mask

    public ArrayRNode(int dims, int M, boolean isDouble) {
        this(createBounds(dims, M, isDouble));
    }

    /**
     * Picks a 2-D or 3-D array in double or float coordinates; any other dimension count is an
     * AssertionError.
     */
    private static AABBArray createBounds(int dims, int M, boolean isDouble) {
        switch (dims) {
            case 2:
                return isDouble ? new DoubleAABBArray2(M) : new FloatAABBArray2(M);
            case 3:
                return isDouble ? new DoubleAABBArray3(M) : new FloatAABBArray3(M);
            default:
                throw new AssertionError();
        }
    }

    protected ArrayRNode(AABBArray bounds) {
        // Capacity comes from the bounds array, and the children array is sized to match; the R[]
        // is an unchecked cast of an Object[].
        final int M = bounds.length();

        this.childrenBounds = bounds;
        this.children = (R[]) new Object[M];
    }

    @Override
    public boolean isCompressed() {
        return childrenBounds.isCompressed();
    }

    @Override
    protected void init(AABB aabb, int level) {
        // The box must have the same dimension count as the node's bounds array.
        assert aabb.dims() == childrenBounds.dims();
        setBounds(aabb);
        this.level = level;
    }

    @Override
    protected void reset() {
        childrenBounds.clear();
        level = -1;
        parent = null;
        dataBits = 0;
        rightLink = null;
        numChildren = 0;
        flags = 0;

        setDirty();
    }

    @Override
    public void verifyInvariants(Scheduler.Task<R> task, R parent, Object boundsInParent, boolean postWrite) {
        super.verifyInvariants(task, parent, boundsInParent, postWrite);
    }

    @Override
    public AABB getAABB() {
        // The bounds array implementation is itself an AABB, which is why this cast works.
        return (AABB) childrenBounds;
    }

    @Override
    protected void enlargeAABB1(AABB aabb) {
        // A compressed array must enlarge through enlargeBounds so its encoded children stay
        // consistent with the new own box.
        if (childrenBounds instanceof CompressedAABBArray)
            ((CompressedAABBArray) childrenBounds).enlargeBounds(aabb);
        else
            ((AABB) childrenBounds).enlarge(aabb);

        setDirty();
    }

    @Override
    protected void setAABB1(AABB aabb) {
        setBounds(aabb);

        setDirty();
    }

    /**
     * A compressed array encodes the children's boxes against its own, so they are encoded again.
     */
    private void setBounds(AABB aabb) {
        if (childrenBounds instanceof CompressedAABBArray)
            ((CompressedAABBArray) childrenBounds).setBounds(aabb);
        else
            ((AABB) childrenBounds).copy(aabb);
    }

    @Override
    public int dims() {
        return childrenBounds.dims();
    }

    @Override
    protected final int M() {
        return children.length;
    }

    @Override
    public int getNumChildren1() {
        return numChildren;
    }

    @Override
    public R getChild1(int i) {
        return children[i];
    }

    @Override
    public void setChild1(int i, R ref) {
        // Clearing a slot also clears its box, but numChildren and the data bit are left alone.
        children[i] = ref;
        if (ref == null)
            childrenBounds.clear(i);

        setDirty();
    }

    @Override
    protected double getChildBoundsMin1(int i, int dim) {
        return childrenBounds.min(i, dim);
    }

    @Override
    protected double getChildBoundsMax1(int i, int dim) {
        return childrenBounds.max(i, dim);
    }

    @Override
    public AABB getChildBounds1(int i) {
        // Allocates a new AABB on every call; copyChildBoundsTo1 and childBoundsCopyTo1 fill a
        // caller's box instead.
        final AABB aabb = AABB.create(dims());
        aabb.copy(childrenBounds, i);
        return aabb;
    }

    @Override
    public void setChildBound1(int i, AABB aabb) {
        childrenBounds.copy(i, aabb);

        setDirty();
    }

    @Override
    protected void setChildBoundInSplit1(int i, RNode<R, T> other, int otherI) {
        // Assumes the other node is also an ArrayRNode and copies its encoded bounds directly; the
        // same cast appears in the other two-node helpers below.
        childrenBounds.copy(i, ((ArrayRNode) other).childrenBounds, otherI);

        setDirty();
    }

    @Override
    public R getRightLink() {
        return rightLink;
    }

    @Override
    public void setRightLink(R rightLink) {
        this.rightLink = rightLink;

        setDirty();
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;

        setDirty();
    }

    @Override
    public R getParent() {
        return parent;
    }

    @Override
    protected void setParent(R parent) {
        // Skips the volatile write when the parent is unchanged.
        if (this.parent != parent)
            this.parent = parent;
    }

    AABBArray getChildrenBounds1() {
        return childrenBounds;
    }

    @Override
    public boolean isData1(int i) {
        return Bits.getBit(dataBits, i);
    }

    @Override
    public boolean hasData1() {
        return dataBits != 0;
    }

    @Override
    public void setData1(int i, boolean value) {
        dataBits = Bits.setBit(dataBits, i, value);
        setDirty();
    }

    @Override
    public final boolean isFlag(byte flag) {
        return (this.flags & flag) != 0;
    }

    @Override
    public final void setFlag(byte flag, boolean value) {
        // Flags are bit masks, so several can be set at once; clearing one leaves the others.
        if (value)
            flags |= flag;
        else
            this.flags &= ~flag;

        setDirty();
    }

    @Override
    public boolean isLeaf() {
        // Level 0 is the leaf level; reset sets -1, which is neither leaf nor inner.
        return level == 0;
    }

    //////////////////////////////////////////////////////////////
    ///// Operations on childrenBoundingBoxes that reduce to
    ///// operations on IndexedAABBs
    //////////////////////////////////////////////////////////////
    @Override
    public boolean childBoundsContain1(int i, AABB aabb) {
        return childrenBounds.contains(i, aabb);
    }

    @Override
    public double childBoundsOverlap1(int i, AABB aabb) {
        return childrenBounds.overlap(i, aabb);
    }

    @Override
    protected void childBoundsEnlargeAABB1(int i, AABB aabb) {
        childrenBounds.enlargeTo(i, aabb);
    }

    @Override
    protected void childBoundsCopyTo1(int i, AABB aabb) {
        aabb.copy(childrenBounds, i);
    }

    @Override
    public boolean childBoundsEqual1(int i, AABB aabb) {
        return childrenBounds.equals(i, aabb);
    }

    @Override
    public boolean childBoundsEqual1(int i, AABB aabb, double eps) {
        return childrenBounds.equals(i, aabb, eps);
    }

    @Override
    public boolean childBoundsIntersect1(int i, AABB aabb) {
        return childrenBounds.intersects(i, aabb);
    }

    @Override
    public boolean childBoundsContain1(int i, RNode<R, T> other, int i2) {
        return childrenBounds.contains(i, ((ArrayRNode) other).childrenBounds, i2);
    }

    @Override
    public boolean childBoundsIntersect1(int i, RNode<R, T> other, int i2) {
        return childrenBounds.intersects(i, ((ArrayRNode) other).childrenBounds, i2);
    }

    @Override
    public double childBoundsVolume1(int i) {
        return childrenBounds.volume(i);
    }

    @Override
    public double childBoundsVolumeAfterEnlargement1(int i, AABB addition) {
        return childrenBounds.volumeAfterEnlarge(i, addition);
    }

    @Override
    public double childBoundsVolumeAfterEnlargement1(int i, RNode<R, T> other, int i2) {
        return childrenBounds.volumeAfterEnlarge(i, ((ArrayRNode) other).childrenBounds, i2);
    }

    @Override
    protected double childBoundsMin1(int i, int dim) {
        return childrenBounds.min(i, dim);
    }

    @Override
    protected double childBoundsMax1(int i, int dim) {
        return childrenBounds.max(i, dim);
    }

    @Override
    protected void clearChildBounds1(int i) {
        childrenBounds.clear(i);

        setDirty();
    }

    @Override
    protected void enlargeChildBounds1(int i, AABB aabb) {
        childrenBounds.enlarge(i, aabb);

        setDirty();
    }

    @Override
    protected void enlargeChildBounds1(int i, RNode<R, T> node, int child) {
        childrenBounds.enlarge(i, ((ArrayRNode) node).getChildrenBounds1(), child);

        setDirty();
    }

    @Override
    public boolean isValidChild1(int child) {
        return childrenBounds.isValid(child);
    }

    @Override
    public boolean childBoundsContained1(int i, AABB aabb) {
        return childrenBounds.contained(i, aabb);
    }

    @Override
    public void copyChildBoundsTo1(int i, AABB aabb) {
        childrenBounds.copyTo(i, aabb);
    }

    @Override
    protected int findEntry1(R ref) {
        for (int i = 0; i < numChildren; i++) {
            prefetch(i, false, true);
            if (children[i] != null && children[i].equals(ref))
                return i;
        }

        return -1;
    }

    @Override
    protected final void reload1(int entry, AABounded child) {
        childrenBounds.copy(entry, child.getAABB());

        setDirty();
    }

    @Override
    protected int insertEntry1(R ref, AABB aabb, boolean isData) {
        if (numChildren >= M())
            throw new AssertionError("BUG: Capacity exceeded");

        final int index = numChildren;
        childrenBounds.copy(index, aabb);
        children[index] = ref;
        dataBits = Bits.setBit(dataBits, index, isData);
        numChildren++;

        setDirty();

        return index;
    }

    @Override
    protected void setEntry1(int index, R ref, AABB aabb, boolean isData) {
        childrenBounds.copy(index, aabb);
        children[index] = ref;
        dataBits = Bits.setBit(dataBits, index, isData);

        setDirty();
    }

    @Override
    protected void removeEntry1(int i) {
        // Clear data
        children[i] = null;
        childrenBounds.clear(i);
        dataBits = Bits.setBit(dataBits, i, false);

        setDirty();
    }

    @Override
    protected int condenseChildren1() {
        int i = 0;
        int j = children.length - 1;

        while (i < j) {
            while (i < children.length && children[i] != null)
                i++;
            while (j >= 0 && children[j] == null)
                j--;
            if (i < j) { // copy children[i] <- children[j]
                childrenBounds.copy(i, childrenBounds, j);
                childrenBounds.clear(j);
                children[i] = children[j];
                children[j] = null;
                dataBits = Bits.setBit(dataBits, i, Bits.getBit(dataBits, j));
                dataBits = Bits.setBit(dataBits, j, false);
            }
        }
        numChildren = (byte) i;

        setDirty();

        return numChildren;
    }

    //////////////////////////////////////////////////////////////
    ///// Operations on indexed childrenBoundingBoxes that 
    ///// reduce to operations on IndexedAABBs
    //////////////////////////////////////////////////////////////
    @Override
    public double distanceSquared(int index, AABB aabb) {
        return childrenBounds.distanceSquared(index, aabb);
    }

    @Override
    public double distanceSquared(int index, IndexedAABB aabbs2, int index2) {
        return childrenBounds.distanceSquared(index, aabbs2, index2);
    }

    ////////////////////////////////////////////////////////////////
    @Override
    protected boolean adjustNode1() {
        // Recomputes the node's box per dimension as the min and max over valid children, and
        // updates a side only when it moves more than 1e-08 or the old box was invalid. If no
        // child is valid, the box is cleared and the remaining dimensions are skipped. Returns
        // whether anything changed.
        boolean adjusted = false;

        final boolean wasValid = getAABB().isValid();
        // A compressed node takes the new box at the end, through setBounds.
        final AABB bounds = isCompressed() ? AABB.dup(getAABB()) : getAABB();

        dims:
        for (int d = 0, dims = dims(); d < dims; d++) {
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;

            boolean foundValid = false;

            // Only the first numChildren slots are scanned, so entries beyond the count are
            // ignored.
            for (int i = 0; i < getNumChildren1(); i++) {
                if (childrenBounds.isValid(i)) {
                    foundValid = true;

                    final double m = childrenBounds.min(i, d);
                    final double M = childrenBounds.max(i, d);

                    if (m < min)
                        min = m;
                    if (M > max)
                        max = M;
                }
            }

            if (foundValid) {
                if (!wasValid || Math.abs(min - getAABB().min(d)) > 1e-08) {
                    bounds.min(d, min);
                    adjusted = true;
                }
                if (!wasValid || Math.abs(max - getAABB().max(d)) > 1e-08) {
                    bounds.max(d, max);
                    adjusted = true;
                }
            } else {
                bounds.clear();
                if (wasValid) // No children but previously valid bounds
                    adjusted = true;
                break dims;
            }
        }

        if (adjusted) {
            // The boxes differ only for a compressed node, whose copy must go through setBounds so
            // the children are encoded against the new box.
            if (bounds != getAABB())
                setBounds(bounds);
            setDirty();
        }

        return adjusted;
    }

    @Override
    protected ArrayRNode<R, T> clone() throws CloneNotSupportedException {
        // The copy gets its own clone of the bounds array, then init writes the own box again.
        // Only the first numChildren references are copied, and they are shared with this node,
        // not duplicated.
        final ArrayRNode<R, T> clone = new ArrayRNode<R, T>(childrenBounds.clone());

        clone.init(getAABB(), level);
        clone.dataBits = dataBits;
        clone.parent = parent;
        clone.rightLink = rightLink;
        clone.flags = flags;

        clone.numChildren = numChildren;
        System.arraycopy(children, 0, clone.children, 0, numChildren);

        return clone;
    }

}
