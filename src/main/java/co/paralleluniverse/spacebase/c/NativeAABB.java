/*
 * Turns a dimension and six primitive bounds into an AABB for callers that pass only primitives.
 * For dim 2 the Z bounds are dropped, and any dimension other than 2 or 3 throws.
 */
package co.paralleluniverse.spacebase.c;

import co.paralleluniverse.spacebase.AABB;

public class NativeAABB {
    public static AABB create(int dim, double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        if(dim != 2 && dim != 3)
            throw new IllegalArgumentException("Unsupported dimension: " + dim);
        return (dim == 2) ? AABB.create(minX, maxX, minY, maxY) : AABB.create(minX, maxX, minY, maxY, minZ, maxZ);
    }
}
