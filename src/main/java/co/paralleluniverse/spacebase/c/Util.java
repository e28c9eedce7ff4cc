/*
 * Decodes an AABB from a byte buffer written in native byte order.
 */
package co.paralleluniverse.spacebase.c;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.MutableAABB;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Util {
    public static AABB getAABB(int dim, ByteBuffer buffer) {
        final MutableAABB aabb = AABB.create(dim);
        // Sets the buffer's order as a side effect, then reads a min and a max per axis, 16 bytes
        // per dimension: dim 2 consumes 32 bytes and leaves the position just after them.
        buffer.order(ByteOrder.nativeOrder());
        for (int d = 0; d < dim; d++) {
            aabb.min(d, buffer.getDouble());
            aabb.max(d, buffer.getDouble());
        }
        return aabb;
    }
    private Util() {}
}
