/*
 * Relays a modifying query to native code. Each visited element is sent with its ElementUpdater,
 * so native code can update or delete it through NativeSpaceBase's static helpers. done is sent to
 * the native side through the same handle.
 */
package co.paralleluniverse.spacebase.c;

import co.paralleluniverse.spacebase.ElementUpdater;
import co.paralleluniverse.spacebase.SpatialModifyingVisitor;

class NativeSpatialModifyingVisitor implements SpatialModifyingVisitor<Long> {
    private final long peer;

    public NativeSpatialModifyingVisitor(long peer) {
        this.peer = peer;
    }
    
    @Override
    public void visit(ElementUpdater<Long> updater) {
        nativeVisit(peer, updater.elem(), updater);
    }

    @Override
    public void done() {
        nativeDone(peer);
    }

    private static native void nativeVisit(long peer, long elem, ElementUpdater<Long> updater);

    private static native void nativeDone(long peer);
}
