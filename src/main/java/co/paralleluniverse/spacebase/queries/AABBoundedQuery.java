/*
 * Base for queries bounded by an axis-aligned box. The constructor rejects a null or invalid box
 * and keeps AABB.dup of it. getBounds and getAABB both return that same stored instance.
 */
package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.BoundedSpatialQuery;

public abstract class AABBoundedQuery<T> implements BoundedSpatialQuery<T> {
    protected final AABB aabb;

    protected AABBoundedQuery(AABB aabb) {
        if (aabb == null)
            throw new IllegalArgumentException("aabb is null.");
        if (!aabb.isValid())
            throw new IllegalArgumentException("aabb is invalid.");
        this.aabb = AABB.dup(aabb);
    }

    @Override
    public AABB getBounds() {
        return aabb;
    }
    
    public final AABB getAABB(){
    	return aabb;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{"
                + "aabb: " + aabb
                + '}';
    }
}
