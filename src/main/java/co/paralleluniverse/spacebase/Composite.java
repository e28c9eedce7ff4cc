/*
 * Combines several tree operations into one, so that a single traversal carries them all. Nested
 * Composites are flattened on construction. Each member is sorted into a bounded list, whose boxes
 * are merged into one AABB, or an unbounded list. During the descent the unbounded members run at
 * every node reached. The composite keeps going down while one non-data child holds its whole box
 * without overlaps; otherwise it runs each bounded member at the current node. Results are
 * gathered and merged as lists in the order getOps returns the members.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Scheduler.Operation;
import co.paralleluniverse.db.tree.Scheduler.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;

class Composite<R, T> extends SpatialOperation<R, T> implements Scheduler.CompositeOperation<R, T> {
    /**
     * Members that have a non-null AABB; nested Composites add their own bounded members, not
     * themselves.
     */
    private final Operation<R, T>[] ops;
    /**
     * Members without a box, kept unique by identity; not final because the constructor replaces
     * it with a trimmed copy.
     */
    private Operation<R, T>[] unboundedOps;
    private final boolean serialized;
    /**
     * Union of the bounded members' boxes; null when there are none, which makes run(task, node)
     * execute only the unbounded members.
     */
    private final AABB aabb;

    Composite(boolean serialized, int dims, Collection<? extends Operation<R, T>> ops) {
        boolean ser = serialized;
        int numBounded = 0;
        int numUnbounded = 0;
        // The first pass only sizes the arrays. A nested Composite counts as its members, not as
        // one op, so a Composite of two bounded ops plus one plain unbounded op gives numBounded 2
        // and numUnbounded 1.
        for (Operation<R, T> op : ops) {
            if (op instanceof Composite) {
                final Composite cop = (Composite) op;
                numBounded += cop.ops != null ? cop.ops.length : 0;
                numUnbounded += cop.unboundedOps != null ? cop.unboundedOps.length : 0;
            } else if (op instanceof AABounded && ((AABounded) op).getAABB() != null)
                numBounded++;
            else
                numUnbounded++;
        }

        this.ops = (Operation<R, T>[]) new Operation[numBounded];
        this.unboundedOps = (Operation<R, T>[]) new Operation[numUnbounded];
        if (numBounded > 0)
            this.aabb = AABB.create(dims);
        else
            this.aabb = null;

        int ib = 0;
        int iub = 0;
        for (Operation<R, T> op : ops) {
            final AABB opBound = op instanceof AABounded ? ((AABounded) op).getAABB() : null;

            if (opBound != null)
                aabb.enlarge(opBound);
            if (op instanceof Composite) {
                final Composite cop = (Composite) op;
                // The result is serialized if this composite or any nested Composite asked for it.
                ser |= cop.serialized;
                if (cop.ops != null)
                    for (Operation o : cop.ops) {
                        // Bounded members are assumed distinct and only checked by assert, while
                        // unbounded duplicates are dropped below.
                        assert !isContained(this.ops, o);
                        this.ops[ib++] = o;
                    }
                if (cop.unboundedOps != null)
                    for (Operation o : cop.unboundedOps) {
                        if (!isContained(this.unboundedOps, o))
                            this.unboundedOps[iub++] = o;
                    }
            } else if (opBound != null) {
                assert !isContained(this.ops, op);
                this.ops[ib++] = op;
            } else {
                if (!isContained(this.unboundedOps, op))
                    this.unboundedOps[iub++] = op;
            }
        }
        assert ib == numBounded;
        assert iub <= numUnbounded; // duplicates are skipped: the slots they leave are cut off
        // Trims the empty tail, so iterations never meet a null entry.
        this.unboundedOps = Arrays.copyOf(this.unboundedOps, iub);
        this.serialized = ser;
    }

    Composite(boolean serialized, int dims, Operation<R, T>... ops) {
        this(serialized, dims, Arrays.asList(ops));
    }

    Composite(int dims, Collection<? extends Operation<R, T>> ops) {
        this(false, dims, ops);
    }

    Composite(int dims, Operation<R, T>... ops) {
        this(false, dims, Arrays.asList(ops));
    }

    @Override
    public AABB getAABB() {
        return aabb;
    }

    @Override
    public List<Operation<R, T>> getOps() {
        List<Operation<R, T>> allOps = new ArrayList<>();
        if (ops != null)
            allOps.addAll(Arrays.asList(ops));
        if (unboundedOps != null)
            allOps.addAll(Arrays.asList(unboundedOps));
        return allOps;
    }

    @Override
    @SuppressWarnings("null")
    public boolean init(final Task<R> task) {
        // Every member is initialized, bounded first, and the composite always reports success
        // whatever the members return.
        task.record(1, "Composite", "init", "initializing ops");
        if (ops != null) {
            for (Operation<R, T> op : ops) {
                task.record(1, "Composite", "init", "initializing op: %s", op);
                op.init(task);
            }
        }
        if (unboundedOps != null) {
            for (Operation<R, T> op : unboundedOps) {
                task.record(1, "Composite", "init", "initializing op: %s", op);
                op.init(task);
            }
        }

        return true;
    }

    @Override
    @SuppressWarnings({"ConstantConditions", "null"})
    public void run(Task<R> task, RNode<R, T> node) {
        if (unboundedOps != null) {
            task.record(1, "Composite", "run", "running unbounded ops");
            for (Operation<R, T> op : unboundedOps) {
                task.record(1, "Composite", "run", "running unbounded op: %s", op);
                op.run(task, node);
            }
        }

        if (aabb != null) {
            // A negative index means no single child contains the box without overlaps.
            final int child = findSingleContainerWithNoOverlaps(task, node, aabb);
            if (child >= 0 && !node.isData(task, child)) {
                task.record(1, "Composite", "run", "single container - %s. continuing", node.getChild(task, child));
                // Reschedules this same composite on the child with a P lock, so the unbounded
                // members run again one level down.
                cont(task, node, child, LockMode.P);
            } else {
                task.record(1, "Composite", "run", "no single child or child is data - bifurcating at %s, level %s (node %s)", node.getRef(), node.getLevel(), node);

                // An X lock is taken before the bounded members run, so a serialized composite
                // holds it while they split off here.
                if (serialized)
                    task.finalizeLock(LockMode.X);

                task.record(1, "Composite", "run", "running bounded ops");
                for (Operation<R, T> op : ops) {
                    task.record(1, "Composite", "run", "running bounded op: %s", op);
                    op.run(task, node);
                }
            }
        }
    }

    @Override
    public void run(Task<R> task, RData<R, T> data) {
        if (unboundedOps != null) {
            for (Operation<R, T> op : unboundedOps)
                op.run(task, data);
        }
        if (ops != null) {
            for (Operation<R, T> op : ops)
                op.run(task, data);
        }
    }

    private void cont(Task<R> task, RNode<R, T> node, int child, LockMode lockMode) {
        task.schedule(node, child, lockMode, this);
    }

    int findSingleContainerWithNoOverlaps(Task<R> task, RNode<R, T> node, AABB aabb) {
        return node.findSingleContainerWithNoOverlaps(task, aabb);
    }

    /**
     * Slots are filled from the front, so the first null marks the end of the filled part and the
     * search stops there.
     */
    private boolean isContained(Operation<R, T>[] array, Operation<R, T> op) {
        for (Operation<R, T> o : array) {
            if (o == null)
                return false;
            if (o == op)
                return true;
        }
        return false;
    }

    @Override
    public void done(Task<R> task) {
        if (ops != null) {
            for (Operation<R, T> op : ops)
                op.done(task);
        }
        if (unboundedOps != null) {
            for (Operation<R, T> op : unboundedOps)
                op.done(task);
        }
    }

    @Override
    public Object getResult(Task<R> task) {
        // One result per member, in getOps order: bounded members first, then unbounded.
        final List<Operation<R, T>> _ops = getOps();
        final ArrayList<Object> results = new ArrayList<Object>(_ops.size());
        for (Operation<R, T> op : _ops)
            results.add(op.getResult(task));
        return results;
    }

    @Override
    public void mergeResult(Object result) {
        // Item i of the list is handed to member i. This pairing holds only while getOps keeps the
        // order used by getResult.
        final List<Object> results = (List<Object>) result;
        final List<Operation<R, T>> _ops = getOps();
        assert _ops instanceof RandomAccess;
        assert results instanceof RandomAccess;
        for (int i = 0; i < results.size(); i++)
            _ops.get(i).mergeResult(results.get(i));
    }

    @Override
    public String toString() {
        return "Composite@" + Integer.toHexString(System.identityHashCode(this)) + " {" + "aabb: " + getAABB() + " ops: " + Arrays.toString(ops) + " unboundedOps: " + Arrays.toString(unboundedOps) + " serialized: " + serialized + '}';
    }
}
