/*
 * Drives R-tree nodes directly, with no scheduler running. Nodes are built through RNodeFactory,
 * filled with put or insertFromAbove, and checked against a map of the boxes each child was given.
 * The tests cover insert, remove and condense over four array kinds in two and three dimensions,
 * subtree choice, splitting, overflow into a right sibling, raising a grown box to a parent,
 * update climbing and how Composite gathers its ops. Nodes serves as the task: it keeps nodes in a
 * map by reference, so tests link parent and child by name, and every scheduling or locking call
 * on it throws.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.monitoring.PerformanceMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import static co.paralleluniverse.spacebase.SpatialQueriesTest.box;
import static org.junit.Assert.*;

public class RNodeTest {
    /**
     * The capacity given to every RNodeFactory in these tests. Tests also use it as an expected
     * count: after three removals the node still reports M slots until it is condensed.
     */
    private static final int M = 8;

    /**
     * The node starts with an empty box of its own dimensions and the given level. The tests use
     * level 0 for leaves and level 1 for a parent.
     */
    private static ArrayRNode<String, Object> node(RNodeFactory factory, String ref, int level) {
        final ArrayRNode<String, Object> n = (ArrayRNode<String, Object>) factory.<String, Object>createRNode();
        n.setRef(ref);
        n.init(AABB.create(n.dims()), level);
        return n;
    }

    /**
     * The same range on all three axes, so box3(2.5, 3) is the cube [2.5, 3] on x, y and z.
     */
    private static MutableAABB box3(double min, double max) {
        return AABB.create(min, max, min, max, min, max);
    }

    /**
     * Every child's box holds the box it was given, and the node's box holds every child's.
     */
    private static void keeps(RNode<String, Object> n, Map<String, AABB> boxes, Set<String> data) {
        // Only non-null slots are counted. Slots emptied by removeEntry1 read null and are
        // skipped, so the final count compares live children with the expected boxes.
        int count = 0;
        for (int i = 0; i < n.getNumChildren1(); i++) {
            final String ref = n.getChild1(i);
            if (ref == null)
                continue;
            count++;
            assertTrue(ref, n.childBoundsContain1(i, boxes.get(ref)));
            // A child must be flagged as data exactly when the test put it with the data flag.
            assertEquals(ref, data.contains(ref), n.isData1(i));
            assertTrue(ref, n.getAABB().contains(n.getChildBounds1(i)));
        }
        assertEquals(boxes.size(), count);
    }

    @Test
    public void everyArrayKindKeepsItsChildrenThroughInsertRemoveAndCondense() {
        // Two dimension counts by four kinds: kinds 2 and 3 are compressed, and kinds 0 and 2 pass
        // true as the factory's last argument.
        for (int dims = 2; dims <= 3; dims++) {
            for (int kind = 0; kind < 4; kind++) {
                final boolean compressed = kind >= 2;
                final RNodeFactory factory = new RNodeFactory(dims, M, compressed, kind % 2 == 0);
                final ArrayRNode<String, Object> n = node(factory, "n", 1);
                assertEquals(dims, n.dims());
                assertEquals(compressed, n.isCompressed());

                final Map<String, AABB> boxes = new HashMap<String, AABB>();
                final Set<String> data = new HashSet<String>();
                for (int i = 0; i < M; i++) {
                    // the last box lies far off, so a compressed node's own box grows under its children
                    final double at = i < M - 1 ? i * 1.25 : 200;
                    // For example, i = 2 gives at = 2.5, so the 2-D box is [2.5, 3] x [-2.5,
                    // -1.5]. The last child sits at 200 on every axis.
                    final AABB b = dims == 2 ? box(at, at + 0.5, -at, 1 - at) : box3(at, at + 0.5);
                    boxes.put("c" + i, b);
                    // Even indices are data children, so c0, c2, c4 and c6 are data.
                    if (i % 2 == 0)
                        data.add("c" + i);
                    n.put("c" + i, b, i % 2 == 0);
                }
                keeps(n, boxes, data);

                // the far child goes, and the node's box shrinks back around the others
                n.delete(null, n.findEntry1("c6"), "c6");
                // c6 goes through delete and c7 and c1 through removeEntry1. adjustNode1 then
                // recomputes the node's box from the children that are left.
                n.removeEntry1(n.findEntry1("c7"));
                n.removeEntry1(n.findEntry1("c1"));
                n.adjustNode1();
                boxes.keySet().removeAll(Arrays.asList("c6", "c7", "c1"));
                // Removal empties slots without packing them, so the slot count is still M.
                assertEquals(M, n.getNumChildren1());
                keeps(n, boxes, data);
                assertFalse(n.getAABB().contains(box(150, 151, 150, 151)) && dims == 2);
                // With c7 gone, the largest x belongs to c5 at 5 * 1.25 + 0.5 = 6.75, far below
                // 100.
                assertTrue(n.getAABB().max(0) < 100);

                // Condense packs the five live children into the first slots and returns the new
                // count, M - 3 = 5.
                assertEquals(M - 3, n.condenseChildren1());
                keeps(n, boxes, data);
                assertEquals(-1, n.findEntry1("c7"));

                // After condensing, a new child takes the next free slot, index 5.
                n.put("c7", boxes.get("c0"), true);
                assertEquals(M - 3, n.findEntry1("c7"));
            }
        }
    }

    @Test
    public void subtreeIsTheChildThatGrowsLeast() {
        final ArrayRNode<String, Object> n = node(new RNodeFactory(2, M, false, true), "n", 1);
        n.put("data", box(-100, 100, -100, 100), true); // a data child is no subtree
        n.put("a", box(0, 10, 0, 10), false);
        n.put("b", box(20, 21, 0, 1), false);
        n.put("small", box(0, 1, 0, 1), false);

        // Growing b to [19, 21] x [0, 1] adds an area of 1. Growing small to [0, 20] x [0, 1] adds
        // 19, and growing a to [0, 20] x [0, 10] adds 100, so b is chosen.
        assertEquals(n.findEntry1("b"), n.chooseSubtreeForInsert(null, box(19, 20, 0, 1)));
        // both contain it: the smaller one
        assertEquals(n.findEntry1("small"), n.chooseSubtreeForInsert(null, box(0.2, 0.5, 0.2, 0.5)));
        // a grows from 100 to 12 * 11 = 132, which is 32 more. small and b would each grow to 132
        // from an area of 1, so a is chosen.
        assertEquals(n.findEntry1("a"), n.chooseSubtreeForInsert(null, box(9, 12, 9, 11)));

        // one child holds the box and no other meets it: only the data child is in the way
        n.removeEntry1(n.findEntry1("data"));
        // [5, 6] squared lies in a and meets neither small at [0, 1] nor b at x [20, 21].
        assertEquals(n.findEntry1("a"), n.findSingleContainerWithNoOverlaps(null, box(5, 6, 5, 6)));
        // a holds [0.5, 6] squared, but that box also meets small, so no single container is
        // returned.
        assertEquals(-1, n.findSingleContainerWithNoOverlaps(null, box(0.5, 6, 0.5, 6)));
        // No child holds [9, 12] x [9, 11] whole.
        assertEquals(-1, n.findSingleContainerWithNoOverlaps(null, box(9, 12, 9, 11)));
    }

    @Test
    public void splitKeepsEveryChildWithinTheFill() {
        final RNodeFactory factory = new RNodeFactory(2, M, false, true);
        final int m = 3;
        // extra takes only the values 1 and 17. That gives 9 children in two nodes, then 25
        // children in four nodes, since a new node starts at every multiple of M.
        for (int extra = 1; extra <= 2 * M + 1; extra += 2 * M) {
            // a full node and its overflow: two clusters far apart
            final List<RNode<String, Object>> nodes = new ArrayList<RNode<String, Object>>();
            final Map<String, AABB> boxes = new HashMap<String, AABB>();
            for (int i = 0; i < M + extra; i++) {
                if (i % M == 0)
                    nodes.add(node(factory, "n" + nodes.size(), 0));
                // Odd indices land near 1000 + i and even ones near i. For example, c3 is [1003,
                // 1004] squared and c2 is [2, 3] squared.
                final double at = (i % 2) * 1000 + i;
                boxes.put("c" + i, box(at, at + 1, at, at + 1));
                nodes.get(nodes.size() - 1).put("c" + i, boxes.get("c" + i), true);
            }
            // The children are spread over the list's nodes. The returned count has to equal the
            // list's size after the call.
            final int k = nodes.get(0).split(nodes, m);
            assertEquals(nodes.size(), k);

            final Set<String> seen = new HashSet<String>();
            for (RNode<String, Object> n : nodes) {
                // After a split, every node holds from m = 3 up to M children.
                assertTrue(n.getNumChildren1() >= m && n.getNumChildren1() <= M);
                final Map<String, AABB> own = new HashMap<String, AABB>();
                for (int i = 0; i < n.getNumChildren1(); i++) {
                    // add returns false on a child seen before, so no child may sit in two nodes.
                    assertTrue(seen.add(n.getChild1(i)));
                    own.put(n.getChild1(i), boxes.get(n.getChild1(i)));
                }
                // Every child here was put as data, so the node's own keys also serve as its data
                // set.
                keeps(n, own, own.keySet());
                // a node holds one cluster only
                assertTrue(n.getAABB().max(0) - n.getAABB().min(0) < 500);
            }
            // Together the nodes hold exactly the children that were inserted.
            assertEquals(boxes.keySet(), seen);
        }
    }

    @Test
    public void aFullNodeOverflowsIntoARightSiblingReadAsOneNode() throws Exception {
        final Nodes task = new Nodes();
        final ArrayRNode<String, Object> leaf = task.create("leaf");
        // These M inserts fill the leaf with no sibling yet.
        for (int i = 0; i < M; i++)
            leaf.insertFromAbove(task, "c" + i, box(i, i + 1, 0, 1), false, null);
        assertNull(leaf.getRightLink());

        leaf.insertFromAbove(task, "c" + M, box(50, 51, 0, 1), true, null);
        final RNode<String, Object> sibling = (RNode<String, Object>) task.get(leaf.getRightLink());
        assertTrue(leaf.isFlag((byte) 1) && sibling.isFlag((byte) 2) && leaf.isFlag((byte) 8));
        assertFalse(sibling.isRoot());
        assertTrue(leaf.getAABB().contains(box(50, 51, 0, 1)));
        // nothing moved: the new child is the sibling's first, index M to the scheduler
        for (int i = 0; i < M; i++)
            assertEquals("c" + i, leaf.getChild(task, i));
        // Counts read through the task cover the leaf's M children plus the sibling's one.
        assertEquals(M + 1, leaf.getNumChildren(task));
        assertEquals("c" + M, leaf.getChild(task, M));
        assertEquals(M, leaf.findEntry(task, "c" + M));
        assertTrue(leaf.childBoundsContain(task, M, box(50, 51, 0, 1)));

        // Starting from index 3, the iterator walks slots 3 to 7 of the leaf and then crosses into
        // the sibling, which it reports as index M. node() and child() give the physical node and
        // slot behind each index.
        final List<Integer> indices = new ArrayList<Integer>();
        for (Node.Iterator<String, Object> it = leaf.iterator(task, 3); it.hasNext();) {
            indices.add(it.next());
            assertEquals(it.node().getChild1(it.child()), leaf.getChild(task, indices.get(indices.size() - 1)));
        }
        assertEquals(Arrays.asList(3, 4, 5, 6, 7, M), indices);
        // Starting at index M lands directly on the sibling's slot 0.
        final Node.Iterator<String, Object> it = leaf.iterator(task, M);
        assertEquals(M, it.next());
        assertSame(sibling, it.node());
        assertEquals(0, it.child());
    }

    /**
     * A level-1 node "parent" whose one child is the leaf "leaf", holding a in [0, 1] x [0, 1].
     */
    private static ArrayRNode<String, Object> parentOfLeaf(Nodes task) {
        // create builds both nodes at level 0, and setLevel raises the parent to 1. The parent's
        // entry for the leaf is the leaf's box after "a" goes in, and setParent links the two by
        // name.
        final ArrayRNode<String, Object> parent = task.create("parent");
        final ArrayRNode<String, Object> leaf = task.create("leaf");
        leaf.insertFromAbove(task, "a", box(0, 1, 0, 1), false, null);
        parent.setLevel(1);
        parent.put("leaf", leaf.getAABB(), false);
        leaf.setParent("parent");
        return parent;
    }

    @Test
    public void aBoxGrownWhereADescentStartsAgainBelowTheRootIsPropagatedUp() {
        final Nodes task = new Nodes();
        final ArrayRNode<String, Object> parent = parentOfLeaf(task);
        final RNode<String, Object> leaf = (RNode<String, Object>) task.get("leaf");
        // Before any growth, neither node carries flag 1.
        assertFalse(leaf.isFlag((byte) 1) || parent.isFlag((byte) 1));

        // a job descends again from the leaf, where it bifurcated: no parent grew the leaf's entry
        leaf.insertFromAbove(task, "far", box(50, 51, 0, 1), false, null);
        assertTrue(leaf.isFlag((byte) 1));
        // the parent's box grows past its own entry too
        leaf.propagateOverflow(task, parent, parent.findEntry1("leaf"), true);
        // The parent's entry for the leaf now covers the far box.
        assertTrue(parent.getChildBounds1(parent.findEntry1("leaf")).contains(box(50, 51, 0, 1)));
        assertTrue(parent.isFlag((byte) 1));
    }

    @Test
    public void anEntryGrownForAnInsertStaysGrownWhenTheDescentLocksTheChild() {
        final Nodes task = new Nodes();
        final ArrayRNode<String, Object> parent = parentOfLeaf(task);
        final int entry = parent.findEntry1("leaf");

        // Insert.run at the parent grows the entry, the lock coupling locks the leaf and takes its
        // changes (propagate during descend), then Insert.run at the leaf inserts there
        final AABB far = box(50, 51, 0, 1);
        // The parent's entry grows to cover far before the leaf is touched.
        parent.enlargeChildForInsert(task, entry, far);
        // Here the call returns 0.
        assertEquals(0, parent.postLockChild(task, "leaf", true));
        // Now getParent reports "parent", so the leaf's insert no longer counts as the start of a
        // descent.
        task.parent = "parent";
        ((RNode<String, Object>) task.get("leaf")).insertFromAbove(task, "far", far, false, null);
        // The leaf's own insert keeps the entry the parent had already grown.
        assertTrue(parent.getChildBounds1(entry).contains(far));
    }

    @Test
    public void anUpdateClimbsUntilANodeHoldsItsOldAndNewBox() {
        final Nodes task = new Nodes();
        final ArrayRNode<String, Object> parent = parentOfLeaf(task);
        final RNode<String, Object> leaf = (RNode<String, Object>) task.get("leaf");
        // "other" spans [40, 60] x [0, 1], which holds the far box [50, 51] x [0, 1].
        parent.put("other", box(40, 60, 0, 1), false);

        // The new box stays inside the leaf's [0, 1] squared, so the update does not climb.
        assertFalse(new UpdateClimb<String, Object>(new Update<String, Object>("a", box(0, 1, 0, 1), box(0.5, 0.75, 0, 1))).climb(task, leaf));
        final UpdateClimb<String, Object> far = new UpdateClimb<String, Object>(new Update<String, Object>("a", box(0, 1, 0, 1), box(50, 51, 0, 1)));
        // The box [50, 51] lies outside the leaf, so the update climbs past it.
        assertTrue(far.climb(task, leaf));
        // The parent's box covers both the leaf entry and "other", so it holds the old box and the
        // new one.
        assertFalse(far.climb(task, parent));
    }

    @Test
    public void compositeRunsTheRestWhenAnUnboundedOpRepeats() {
        // One run counter per op, so the test can tell how often each op ran.
        final int[] runs = new int[2];
        final List<Scheduler.Operation<String, Object>> ops = new ArrayList<Scheduler.Operation<String, Object>>();
        for (int i = 0; i < 2; i++) {
            final int op = i;
            ops.add(new Scheduler.Operation<String, Object>() {
                @Override
                public void run(Scheduler.Task<String> task, Data<String, Object> data) {
                    runs[op]++;
                }

                @Override
                public Object getResult(Scheduler.Task<String> task) {
                    return op;
                }
            });
        }
        final Composite<String, Object> composite = new Composite<String, Object>(2, ops.get(0), ops.get(0), ops.get(1));
        // Neither op gives a region, so the composite has no box.
        assertNull(composite.getAABB());
        assertEquals(ops, composite.getOps());
        // Op 0 appears twice but runs once, just like op 1.
        composite.run(null, new RData<String, Object>("elem"));
        assertArrayEquals(new int[]{1, 1}, runs);
        // The results come back in op order, one for each distinct op.
        assertEquals(Arrays.asList(0, 1), composite.getResult(null));

        // a join over a bounded region is a bounded op
        final AABB region = box(0, 1, 0, 1);
        final Join<String, Object, String, Object> join = new Join<String, Object, String, Object>(SpatialQueries.contained(region), SpatialQueries.JOIN_ALL_QUERY);
        // A tolerance of 0 asks for exactly the contained region.
        assertTrue(region.equals(join.getAABB(), 0));
        // With one bounded and one unbounded op, the composite takes the bounded op's box.
        assertTrue(region.equals(new Composite<String, Object>(2, join, ops.get(1)).getAABB(), 0));
    }

    /**
     * A task over nodes kept in a map, for the node's own work: it creates nodes and reads them by
     * reference, and no more.
     */
    private static class Nodes extends Scheduler.Task<String> {
        /**
         * Nodes are kept by reference: create adds them and get reads them, and an unknown
         * reference gives null from the HashMap.
         */
        final Map<String, AbstractReferencedObject<String>> objects = new HashMap<String, AbstractReferencedObject<String>>();
        /**
         * getParent returns this, so a test sets it to say where the descent started.
         */
        String parent;

        Nodes() {
            super(null);
        }

        ArrayRNode<String, Object> create(String ref) {
            final ArrayRNode<String, Object> n = node(new RNodeFactory(2, M, false, true), ref, 0);
            objects.put(ref, n);
            return n;
        }

        @Override
        public <T> Node<String, T> createNode() {
            // New nodes are named by the map's size. In the overflow test the map holds only
            // "leaf", so the sibling becomes "n1".
            return (Node<String, T>) (Node) create("n" + objects.size());
        }

        @Override
        public AbstractReferencedObject<String> get(String ref) {
            return objects.get(ref);
        }

        // not needed by the node
        @Override public void setParent(String ref, String newParent) { throw new UnsupportedOperationException(); }
        @Override public PerformanceMonitor getMonitor() { throw new UnsupportedOperationException(); }
        @Override public <T> void schedulePropagate(Node<String, T> node) { throw new UnsupportedOperationException(); }
        @Override public <T> void schedule(Node<String, T> node, int index, LockMode lockMode, Scheduler.Operation<String, T> op) { throw new UnsupportedOperationException(); }
        @Override public <T> void reschedule(Scheduler.Operation<String, T> op) { throw new UnsupportedOperationException(); }
        @Override public <T, R2, T2> void scheduleJoin(AbstractReferencedObject<String> obj1, int index1, LockMode lockMode1, AbstractReferencedObject<R2> obj2, int index2, LockMode lockMode2, Scheduler.JoinOperation<String, T, R2, T2> op) { throw new UnsupportedOperationException(); }
        @Override public <T> LockMode isScheduled(Node<String, T> node, int index) { throw new UnsupportedOperationException(); }
        @Override public <T> void deschedule(Node<String, T> node, int index, String dataRef) { throw new UnsupportedOperationException(); }
        @Override public boolean finalizeLock(LockMode lockMode) { throw new UnsupportedOperationException(); }
        @Override public boolean lockData(String dataRef, int version, LockMode lockMode) { throw new UnsupportedOperationException(); }
        @Override public void bifurcate() { throw new UnsupportedOperationException(); }
        @Override public void unlockData(String dataRef, LockMode oldLockMode) { throw new UnsupportedOperationException(); }
        @Override public boolean tryLockNodeXSpecial(String ref) { throw new UnsupportedOperationException(); }
        @Override public void unlockNodeXSpecial(String ref) { throw new UnsupportedOperationException(); }
        @Override public void unlockNodeX(String ref) { throw new UnsupportedOperationException(); }
        @Override public boolean amHoldingX(String ref) { throw new UnsupportedOperationException(); }
        @Override public Object dontUnlockData() { throw new UnsupportedOperationException(); }
        @Override public <T> Data<String, T> getDataFromDescriptor(Object dataDescriptor) { throw new UnsupportedOperationException(); }
        @Override public String getParentFromDescriptor(Object dataDescriptor) { throw new UnsupportedOperationException(); }
        @Override public void unlockData(Object dataDescriptor) { throw new UnsupportedOperationException(); }
        @Override public int getVersion(String ref) { throw new UnsupportedOperationException(); }
        @Override public String getParent() { return parent; } // null: the descent starts at the node
        @Override public String propagate(String toRef) { throw new UnsupportedOperationException(); }
        @Override public void upgradeAllNodeLocksToX() { throw new UnsupportedOperationException(); }
        @Override public <T> Node.Iterator<String, T> nodeIterator(int flags) { throw new UnsupportedOperationException(); }
        @Override public <R2, T2> Node.Iterator<R2, T2> joinNodeIterator(int flags) { throw new UnsupportedOperationException(); }
    }

    /**
     * An unbounded op met twice through nested composites is kept once, with no empty slot.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void compositeKeepsARepeatedUnboundedOpOnce() {
        final Scheduler.Operation<String, Object> op = new Scheduler.Operation<String, Object>() {
        };
        // Both nested composites carry the same op, and the outer one ends up listing it a single
        // time.
        final Composite<String, Object> c = new Composite<String, Object>(2, new Composite<String, Object>(2, op), new Composite<String, Object>(2, op));
        assertEquals(Arrays.asList(op), c.getOps());
    }
}
