/*
 * Holds a mutable three-dimensional axis-aligned box as six double fields, one min and one max per
 * axis, and implements the shared box operations on them. Dimension indexes 0, 1 and 2 select the
 * X, Y and Z pairs in the getters and setters. When the other box is also an AABB3, copy, tolerant
 * equality and enlarge work directly on the fields; for any other type they defer to the
 * MutableAABB versions. A cleared box holds NaN in every field, which enlarge treats as empty and
 * isValid treats as invalid.
 */
package co.paralleluniverse.spacebase;

class AABB3 extends MutableAABB {
    private double minX;
    private double maxX;
    private double minY;
    private double maxY;
    private double minZ;
    private double maxZ;

    public AABB3(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.minZ = minZ;
        this.maxZ = maxZ;
    }

    /**
     * Fields keep Java's default of 0.0, so this gives a valid zero-size box at the origin, not
     * the NaN empty box that clear makes. Enlarging new AABB3() by X range [5, 6] gives [0, 6].
     */
    public AABB3() {
    }

    public AABB3(AABB aabb) {
        copy(aabb);
    }

    @Override
    public final boolean isDouble() {
        return true;
    }

    @Override
    public final int dims() {
        return 3;
    }

    @Override
    public final double min(int dim) {
        // Any index outside 0 to 2 throws Error, which catch clauses for Exception do not catch.
        switch (dim) {
            case 0:
                return minX;
            case 1:
                return minY;
            case 2:
                return minZ;
            default:
                throw new Error("Dim must be between 0 and 1 but was " + dim);
        }
    }

    @Override
    public final void min(int dim, double value) {
        switch (dim) {
            case 0:
                minX = value;
                break;
            case 1:
                minY = value;
                break;
            case 2:
                minZ = value;
                break;
            default:
                throw new Error("Dim must be between 0 and 1 but was " + dim);
        }
    }

    @Override
    public final double max(int dim) {
        switch (dim) {
            case 0:
                return maxX;
            case 1:
                return maxY;
            case 2:
                return maxZ;
            default:
                throw new Error("Dim must be between 0 and 1 but was " + dim);
        }
    }

    @Override
    public final void max(int dim, double value) {
        switch (dim) {
            case 0:
                maxX = value;
                break;
            case 1:
                maxY = value;
                break;
            case 2:
                maxZ = value;
                break;
            default:
                throw new Error("Dim must be between 0 and 1 but was " + dim);
        }
    }

    @Override
    public void clear() {
        // enlarge tests for NaN in minX and copies the other box instead of growing this one.
        // Math.min and Math.max return NaN when either argument is NaN, so without that test a
        // cleared box would never grow.
        this.minX = Double.NaN;
        this.maxX = Double.NaN;
        this.minY = Double.NaN;
        this.maxY = Double.NaN;
        this.minZ = Double.NaN;
        this.maxZ = Double.NaN;
    }

    @Override
    public final void copy(AABB other) {
        if (!(other instanceof AABB3)) {
            super.copy(other);
            return;
        }
        AABB3 aabb = (AABB3) other;
        this.minX = aabb.minX;
        this.maxX = aabb.maxX;
        this.minY = aabb.minY;
        this.maxY = aabb.maxY;
        this.minZ = aabb.minZ;
        this.maxZ = aabb.maxZ;
    }

    @Override
    public boolean equals(AABB other, double eps) {
        if (!(other instanceof AABB3)) {
            return super.equals(other, eps);
        }
        AABB3 o = (AABB3) other;
        // The == test lets equal infinities match, because infinity minus infinity is NaN and
        // fails the < test. Any NaN coordinate fails both tests, so two cleared boxes are unequal.
        // With minX values 1.0 and 1.05 and eps 0.1, the gap of 0.05 passes.
        return  (minX == o.minX || Math.abs(minX - o.minX) < eps) &&
                (maxX == o.maxX || Math.abs(maxX - o.maxX) < eps) &&
                (minY == o.minY || Math.abs(minY - o.minY) < eps) &&
                (maxY == o.maxY || Math.abs(maxY - o.maxY) < eps) &&
                (minZ == o.minZ || Math.abs(minZ - o.minZ) < eps) &&
                (maxZ == o.maxZ || Math.abs(maxZ - o.maxZ) < eps);
    }
    
    @Override
    public final void enlarge(AABB other) {
        if (!(other instanceof AABB3)) {
            super.enlarge(other);
            return;
        }
        AABB3 aabb = (AABB3) other;
        if (Double.isNaN(minX))
            copy(aabb);
        else {
            // For example, an X range of [0, 2] enlarged by [1, 5] becomes [0, 5].
            minX = Math.min(aabb.minX, minX);
            maxX = Math.max(aabb.maxX, maxX);
            minY = Math.min(aabb.minY, minY);
            maxY = Math.max(aabb.maxY, maxY);
            minZ = Math.min(aabb.minZ, minZ);
            maxZ = Math.max(aabb.maxZ, maxZ);
        }
    }
    
    @Override
    public final boolean isValid() {
        // A flat box, with min equal to max on an axis, still counts as valid.
        return !Double.isNaN(minX)
                && !Double.isNaN(maxX)
                && !Double.isNaN(minY)
                && !Double.isNaN(maxY)
                && !Double.isNaN(minZ)
                && !Double.isNaN(maxZ)
                && minX <= maxX
                && minY <= maxY
                && minZ <= maxZ;
    }

    @Override
    public final double volume() {
        // A 2 by 3 by 4 box gives 24. An invalid or cleared box gives 0.0 rather than NaN or a
        // negative value.
        return isValid() ? (maxX - minX) * (maxY - minY) * (maxZ - minZ) : 0.0;
    }

    @Override
    public double volume(DimensionScaler ds) {
        // Each extent goes through scaleLength with its own axis index before the three are
        // multiplied; invalid boxes again give 0.0.
        return isValid() ? (ds.scaleLength(0, maxX - minX)) * ds.scaleLength(1, maxY - minY) * ds.scaleLength(2, maxZ - minZ) : 0.0;
    }
    
    @Override
    public final double margin() {
        // Sums the three extents, so the 2 by 3 by 4 box gives 9. There is no validity check, so a
        // cleared box gives NaN.
        return (maxX - minX) + (maxY - minY) + (maxZ - minZ);
    }

    @Override
    public final double margin(DimensionScaler ds) {
        return ds.scaleLength(0, maxX - minX) + ds.scaleLength(1, maxY - minY) + ds.scaleLength(2, maxZ - minZ);
    }

    @Override
    public final boolean contains(AABB aabb) {
        // On every axis, both the min and the max of the other box must pass the range test
        // against this box.
        return in(aabb.min(0), minX, maxX) && in(aabb.max(0), minX, maxX)
                && in(aabb.min(1), minY, maxY) && in(aabb.max(1), minY, maxY)
                && in(aabb.min(2), minZ, maxZ) && in(aabb.max(2), minZ, maxZ);
    }
    
    @Override    
    public final double overlap(final AABB other) {
        // The other box is read through min and max, as in contains. The result is a product of
        // per-axis overlaps, so no overlap on any one axis makes it 0.
        return overlap(other.min(0), other.max(0), minX, maxX)
                * overlap(other.min(1), other.max(1), minY, maxY)
                * overlap(other.min(2), other.max(2), minZ, maxZ);
    }

    @Override
    public final double overlap(AABB other, DimensionScaler ds) {
        // Each per-axis overlap is scaled with its axis index before the three are multiplied.
        return ds.scaleLength(0, overlap(other.min(0), other.max(0), minX, maxX))
                * ds.scaleLength(1, overlap(other.min(1), other.max(1), minY, maxY))
                * ds.scaleLength(2, overlap(other.min(2), other.max(2), minZ, maxZ));
    }
}
