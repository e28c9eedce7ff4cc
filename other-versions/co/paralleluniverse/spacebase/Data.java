/*
 * Pairs an indexed object with its own copy of that object's AABB, plus a volatile reference to a
 * node that can be written plainly or by compare-and-set. update refreshes the copied box, either
 * from the object when it is AABounded or from a given box, by writing into the same AABB
 * instance.
 */
package co.paralleluniverse.spacebase;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A reference to the spatially indexed object, and a local copy of its AABB.
 */
@SuppressWarnings("unchecked")
class Data<R, T> extends AABoundedRO<R> {
    /**
     * Field updater over the volatile node field, which lets casNode swap it atomically without a
     * separate AtomicReference; the field must stay volatile and keep the name "node", or
     * newUpdater fails.
     */
    private static final AtomicReferenceFieldUpdater<Data, Object> nodeUpdater = AtomicReferenceFieldUpdater.newUpdater(Data.class, Object.class, "node");

    protected final AABB aabb;
    private volatile R node;
    private final T data; // TODO why not make this AABounded?

    public Data(T data, AABB aabb) {
        // The box is stored as AABB.dup of the argument and changes only through update.
        this.aabb = AABB.dup(aabb);
        this.data = data;
    }

    public Data(T data) {
        // Casts data to AABounded, so passing an object of any other type throws
        // ClassCastException.
        this(data, ((AABounded) data).getAABB());
    }

	@Override
	public AABB getAABB() {
		return aabb;
	}

    public T getData() {
        return data;
    }

    void setNode(R node) {
        nodeUpdater.set(this, node);
    }

    /**
     * Succeeds only if node still holds oldNode, compared by identity, so of two racing writers
     * only one wins.
     */
    boolean casNode(R oldNode, R newNode) {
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

    public void update() {
        assert data instanceof AABounded;
        update(((AABounded) data).getAABB());
    }

    /**
     * aabb is final, so new bounds are written through copy into the existing instance rather than
     * by replacing it.
     */
    public void update(AABB aabb) {
        this.aabb.copy(aabb);
    }

	@Override
	public String toString() {
		return super.toString() + 
		" - ref: " + ((getRef()==this) ? "self" : getRef()) +
		" aabb: " + aabb + 
		" data: " + data + 
		" node: " + ((node instanceof AABoundedRO) ? node+"@"+Integer.toHexString(System.identityHashCode(node)) : node);
	}
	
	
}
