package co.paralleluniverse.spacebase;

/**
 * Creates the tree's nodes: ArrayRNodes over the bounds arrays the settings choose.
 */
class RNodeFactory {
    private final int dims;
    private final int M;
    private final boolean compressed;
    private final boolean isDouble;

    RNodeFactory(int dims, int M, boolean compressed, boolean isDouble) {
        this.dims = dims;
        this.M = M;
        this.compressed = compressed;
        this.isDouble = isDouble;
    }

    <R, T> RNode<R, T> createRNode() {
        if (!compressed)
            return new ArrayRNode<R, T>(dims, M, isDouble);
        switch (dims) {
            case 2:
                return new ArrayRNode<R, T>(isDouble ? new DoubleByteCompressedAABBArray2(M) : new FloatByteCompressedAABBArray2(M));
            case 3:
                return new ArrayRNode<R, T>(isDouble ? new DoubleByteCompressedAABBArray3(M) : new FloatByteCompressedAABBArray3(M));
            default:
                throw new AssertionError();
        }
    }

    /**
     * Nodes are not pooled: a removed node is left to the garbage collector.
     */
    void recycleNode(RNode node) {
    }
}
