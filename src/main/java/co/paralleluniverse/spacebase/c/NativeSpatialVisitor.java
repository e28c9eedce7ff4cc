/*
 * Forwards each visited Long element to native code identified by the peer handle, dropping the
 * SpatialToken, and signals completion through done; both calls go through static native methods.
 */
package co.paralleluniverse.spacebase.c;

import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.SpatialVisitor;

class NativeSpatialVisitor implements SpatialVisitor<Long> {
    private final long peer;

    public NativeSpatialVisitor(long peer) {
        this.peer = peer;
    }

    @Override
    public void visit(Long elem, SpatialToken token) {
        nativeVisit(peer, elem);
    }

    public void done() {
        nativeDone(peer);
    }

    private static native void nativeVisit(long peer, long elem);

    private static native void nativeDone(long peer);
}
