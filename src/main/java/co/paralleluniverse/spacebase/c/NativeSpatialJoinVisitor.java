/*
 * Forwards each matched pair from a join to native code through the handle, passing both elements
 * and dropping the tokens. NativeSpaceBase creates one per join call.
 */
package co.paralleluniverse.spacebase.c;

import co.paralleluniverse.spacebase.SpatialJoinVisitor;
import co.paralleluniverse.spacebase.SpatialToken;

class NativeSpatialJoinVisitor implements SpatialJoinVisitor<Long, Long> {
    private final long peer;
    
    public NativeSpatialJoinVisitor(long peer) {
        this.peer = peer;
    }

    @Override
    public void visit(Long elem1, SpatialToken token1, Long elem2, SpatialToken token2) {
        nativeVisit(peer, elem1, elem2);
    }

    private static native void nativeVisit(long peer, long elem1, long elem2);
}
