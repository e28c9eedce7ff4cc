package co.paralleluniverse.spacebase;

/**
 * Two-dimensional box stored as four floats. Bounds widen to double on read and narrow to float
 * on write.
 */
class AABB2f extends MutableAABB {
    private float minX;
    private float maxX;
    private float minY;
    private float maxY;

    public AABB2f(float minX, float maxX, float minY, float maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    /**
     * All bounds start at 0.0, a valid point box rather than an empty one.
     */
    public AABB2f() {
    }

    public AABB2f(AABB aabb) {
        copy(aabb);
    }

    @Override
    public final boolean isDouble() {
        return false;
    }

    @Override
    public final int dims() {
        return 2;
    }

    @Override
    public final double min(int dim) {
        switch (dim) {
            case 0:
                return minX;
            case 1:
                return minY;
            default:
                throw new Error("Dim must be between 0 and 1 but was " + dim);
        }
    }

    @Override
    public final void min(int dim, double value) {
        switch (dim) {
            case 0:
                // Narrowing rounds a min down and a max up, so the box holds the double one. Values
                // beyond about 3.4e38 become infinity.
                minX = FloatAABBArrays.doubleToFloatFloor(value);
                break;
            case 1:
                minY = FloatAABBArrays.doubleToFloatFloor(value);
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
            default:
                throw new Error("Dim must be between 0 and 1 but was " + dim);
        }
    }

    @Override
    public final void max(int dim, double value) {
        switch (dim) {
            case 0:
                maxX = FloatAABBArrays.doubleToFloatCeil(value);
                break;
            case 1:
                maxY = FloatAABBArrays.doubleToFloatCeil(value);
                break;
            default:
                throw new Error("Dim must be between 0 and 1 but was " + dim);
        }
    }

    @Override
    public void clear() {
        this.minX = Float.NaN;
        this.maxX = Float.NaN;
        this.minY = Float.NaN;
        this.maxY = Float.NaN;
    }

    @Override
    public final void copy(AABB aabb) {
        // The assert runs only with assertions enabled. Any two-dimensional AABB is read through
        // its accessors, and double sources are rounded outwards to float.
        assert aabb.dims() == 2;
        this.minX = FloatAABBArrays.doubleToFloatFloor(aabb.min(0));
        this.maxX = FloatAABBArrays.doubleToFloatCeil(aabb.max(0));
        this.minY = FloatAABBArrays.doubleToFloatFloor(aabb.min(1));
        this.maxY = FloatAABBArrays.doubleToFloatCeil(aabb.max(1));
    }

    @Override
    public boolean equals(AABB o, double eps) {
        assert o.dims() == 2;
        // The float fields widen to double before subtraction, so eps must also absorb float
        // rounding. The equality test lets matching infinities pass.
        return  (minX == o.min(0) || Math.abs(minX - o.min(0)) < eps) &&
                (maxX == o.max(0) || Math.abs(maxX - o.max(0)) < eps) &&
                (minY == o.min(1) || Math.abs(minY - o.min(1)) < eps) &&
                (maxY == o.max(1) || Math.abs(maxY - o.max(1)) < eps);
    }
    
    @Override
    public final void enlarge(AABB aabb) {
        assert aabb.dims() == 2;
        // Double.isNaN on a float works because widening keeps NaN.
        if (Double.isNaN(minX))
            copy(aabb);
        else {
            // Each minimum or maximum is taken in double, then narrowed outwards to float.
            minX = FloatAABBArrays.doubleToFloatFloor(Math.min(aabb.min(0), minX));
            maxX = FloatAABBArrays.doubleToFloatCeil(Math.max(aabb.max(0), maxX));
            minY = FloatAABBArrays.doubleToFloatFloor(Math.min(aabb.min(1), minY));
            maxY = FloatAABBArrays.doubleToFloatCeil(Math.max(aabb.max(1), maxY));
        }
    }
    
    @Override
    public final boolean isValid() {
        return !Double.isNaN(minX)
                && !Double.isNaN(maxX)
                && !Double.isNaN(minY)
                && !Double.isNaN(maxY)
                && minX <= maxX
                && minY <= maxY;
    }

    @Override
    public final double volume() {
        // The differences and product are computed in float and only then widened, so a product
        // above about 3.4e38 becomes infinity.
        return isValid() ? (maxX - minX) * (maxY - minY) : 0.0;
    }

    @Override
    public double volume(DimensionScaler ds) {
        return isValid() ? (ds.scaleLength(0, maxX - minX)) * ds.scaleLength(1, maxY - minY) : 0.0;
    }

    @Override
    public final double margin() {
        return (maxX - minX) + (maxY - minY);
    }

    @Override
    public final double margin(DimensionScaler ds) {
        return ds.scaleLength(0, maxX - minX) + ds.scaleLength(1, maxY - minY);
    }

    @Override
    public final boolean contains(AABB aabb) {
        // Compared in double: a double just outside a float bound is not contained.
        return in(aabb.min(0), minX, maxX) && in(aabb.max(0), minX, maxX)
                && in(aabb.min(1), minY, maxY) && in(aabb.max(1), minY, maxY);
    }
    
    @Override
    public final double overlap(final AABB other) {
        // The other box is read through min and max, as in contains. The result is a product of
        // per-axis overlaps, so no overlap on any one axis makes it 0.
        return overlap(other.min(0), other.max(0), minX, maxX)
                * overlap(other.min(1), other.max(1), minY, maxY);
    }

    @Override
    public final double overlap(AABB other, DimensionScaler ds) {
        return ds.scaleLength(0, overlap(other.min(0), other.max(0), minX, maxX))
                * ds.scaleLength(1, overlap(other.min(1), other.max(1), minY, maxY));
    }
}
