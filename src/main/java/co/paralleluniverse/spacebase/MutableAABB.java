/*
 * Declares AABB's mutating operations public, each override passing straight to the superclass,
 * and leaves the per-coordinate min and max setters abstract for subclasses to define.
 */
package co.paralleluniverse.spacebase;

public abstract class MutableAABB extends AABB {
    @Override
    public abstract void min(int i, double x);

    @Override
    public abstract void max(int i, double x);

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public void copy(AABB other) {
        super.copy(other);
    }

    @Override
    public void copy(AABBArray a, int i) {
        super.copy(a, i);
    }

    @Override
    public void read(double[] arr, int offset) {
        super.read(arr, offset);
    }

    @Override
    public void read(float[] arr, int offset) {
        super.read(arr, offset);
    }

    @Override
    public void enlarge(AABB other) {
        super.enlarge(other);
    }
}
