package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.db.api.Transactional;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A data element (leaf) in a B<sup>+</sup> tree.
 *
 * @param <R> The type of references to nodes of this tree
 * @param <T> The type of the data element
 */
public abstract class Data<R, T> extends AbstractReferencedObject<R> {
    /**
     * Atomic view of the volatile node field below, so casNode can swap the parent without a lock.
     */
    private static final AtomicReferenceFieldUpdater<Data, Object> nodeUpdater = AtomicReferenceFieldUpdater.newUpdater(Data.class, Object.class, "node");
    /**
     * Written both by plain set and by CAS through nodeUpdater; both are visible to other threads.
     */
    private volatile R node; // reference to parent
    protected final Object data;

    /**
     * Creates a data element wrapping the given value.
     * @param data
     */
    public Data(Object data) {
        this.data = data;
    }

    /**
     * A Transactional value is unwrapped through its read accessor; any other value is returned as
     * stored.
     */
    public T getForRead(DbStore<R, ?> store) {
        return data instanceof Transactional ? (T) ((Transactional) data).getForRead() : (T) data;
    }

    public T getForWrite(DbStore<R, ?> store) {
        return data instanceof Transactional ? (T) ((Transactional) data).getForWrite() : (T) data;
    }

    /**
     * Releases an element obtained from getForRead or getForWrite; only Transactional.Ref elements
     * need closing.
     */
    public void accessDone(Object elem) {
        if (elem != null && elem instanceof Transactional.Ref)
            ((Transactional.Ref) elem).close();
    }

    public void setNode(R node) {
        nodeUpdater.set(this, node);
    }

    /**
     * Succeeds only if the parent is still oldNode, so two threads moving this element cannot both
     * win.
     */
    protected boolean casNode(R oldNode, R newNode) {
        return nodeUpdater.compareAndSet(this, oldNode, newNode);
    }

    void setNode(Scheduler.Task<R> task, R node) {
        if (Debug.isDebug())
            task.record(1, "Data", "setNode", "setting node of %s to %s", getRef(), node);
        setNode(node);
    }

    public R getNode() {
        return node;
    }

    protected Object getInfoForVerification(Scheduler.Task<R> task) {
        return null;
    }

    @Override
    public String toString() {
        // The identity hash tells apart distinct node objects that print the same.
        return super.toString() + " - ref: " + (getRef() == this ? "self" : getRef()) + " data: " + data + " node: " + (node instanceof AbstractReferencedObject ? node + "@" + Integer.toHexString(System.identityHashCode(node)) : node);
    }
}
