/*
 * Store type SingleThreadScheduler requires; adds nothing to SpatialStore.
 */
package co.paralleluniverse.spacebase;

public abstract class SingleThreadedStore<R> extends SpatialStore<R> {
}
