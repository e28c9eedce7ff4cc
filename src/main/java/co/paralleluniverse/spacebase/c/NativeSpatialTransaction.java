/*
 * Hands a Java StoreUpdater to native code: run passes the updater, together with the opaque peer
 * handle, straight to a static native method.
 */
package co.paralleluniverse.spacebase.c;

import co.paralleluniverse.spacebase.SpatialTransaction;
import co.paralleluniverse.spacebase.StoreUpdater;

class NativeSpatialTransaction implements SpatialTransaction<Long> {
    private final long peer;

    public NativeSpatialTransaction(long peer) {
        this.peer = peer;
    }

    public void run(StoreUpdater<Long> updater) {
        nativeRun(peer, updater);
    }

    private static native void nativeRun(long peer, StoreUpdater<Long> updater);
}
