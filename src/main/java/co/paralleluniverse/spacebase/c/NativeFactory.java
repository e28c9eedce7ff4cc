/*
 * Static constructors that wrap a native handle (a long peer) in the matching Java query, visitor
 * or transaction adapter. NativeSpaceBase calls them to turn the handles it receives into objects
 * it can hand to SpaceBase. Each method only forwards the peer to a constructor and caches
 * nothing, so two calls with the same peer give two distinct wrappers.
 */
package co.paralleluniverse.spacebase.c;

class NativeFactory {
    public static NativeSpaceBaseBuilder createSpaceBaseBuilder() {
        return new NativeSpaceBaseBuilder();
    }

    public static NativeBoundedSpatialQuery createBoundedSpatialQuery(long peer) {
        return new NativeBoundedSpatialQuery(peer);
    }

    public static NativeFastBoundedQuery createFastBoundedQuery(long peer) {
        return new NativeFastBoundedQuery(peer);
    }

    public static NativeFastJoinQuery createFastJoinQuery(long peer) {
        return new NativeFastJoinQuery(peer);
    }

    public static NativeFastSpatialQuery createFastSpatialQuery(long peer) {
        return new NativeFastSpatialQuery(peer);
    }

    public static NativeSpatialJoinQuery createSpatialJoinQuery(long peer) {
        return new NativeSpatialJoinQuery(peer);
    }

    public static NativeSpatialJoinVisitor createSpatialJoinVisitor(long peer) {
        return new NativeSpatialJoinVisitor(peer);
    }

    public static NativeSpatialModifyingVisitor createSpatialModifyingVisitor(long peer) {
        return new NativeSpatialModifyingVisitor(peer);
    }

    public static NativeSpatialQuery createSpatialQuery(long peer) {
        return new NativeSpatialQuery(peer);
    }

    public static NativeSpatialTransaction createSpatialTransaction(long peer) {
        return new NativeSpatialTransaction(peer);
    }

    public static NativeSpatialVisitor createSpatialVisitor(long peer) {
        return new NativeSpatialVisitor(peer);
    }

    /**
     * The private constructor keeps this a static holder that cannot be instantiated.
     */
    private NativeFactory() {
    }
}
