/*
 * Pairs a tree data entry with its bounding box. Insert sets the box through initAABB, the update
 * methods later copy new bounds into it, and verification checks that same box.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.db.tree.Scheduler;

/**
 * Spatial RData. Adds AABB to the data.
 * 
 */
public class RData<R, T> extends Data<R, T> implements AABounded {
    protected AABB aabb;

    public RData(Object data) {
        super(data);
    }

    public void initAABB(AABB aabb) {
        this.aabb = AABB.dup(aabb);
    }

    @Override
    public AABB getAABB() {
        return aabb;
    }

    /**
     * Requires the wrapped object to expose its own bounds through AABounded.
     */
    public void update() {
        assert data instanceof AABounded;
        update(((AABounded) data).getAABB());
    }

    public void update(AABB aabb) {
        // Copies into the existing box, so initAABB must have run first.
        this.aabb.copy(aabb);
    }

    @Override
    protected Object getInfoForVerification(Scheduler.Task<R> task) {
        return getAABB();
    }

    @Override
    public String toString() {
        return super.toString() + " aabb: " + aabb;
    }
}
