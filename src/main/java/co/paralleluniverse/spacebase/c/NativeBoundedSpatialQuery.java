/*
 * Wraps a native query handle as a bounded spatial query whose bounds are fetched from the native
 * side once, when the object is built.
 */
package co.paralleluniverse.spacebase.c;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.BoundedSpatialQuery;

import java.nio.ByteBuffer;

class NativeBoundedSpatialQuery extends NativeSpatialQuery implements BoundedSpatialQuery<Long> {
    private final AABB bounds;

    public NativeBoundedSpatialQuery(long peer) {
        super(peer);
        // The native bounds buffer is decoded with this query's dimension and cached, so getBounds
        // never goes back to the native side.
        this.bounds = Util.getAABB(dim(), nativeGetBounds(peer));
    }

    @Override
    public AABB getBounds() {
        return bounds;
    }

    static native ByteBuffer nativeGetBounds(long peer);

    @Override
    public String toString() {
        return super.toString() + " {" + "bounds: " + bounds + '}';
    }
}
