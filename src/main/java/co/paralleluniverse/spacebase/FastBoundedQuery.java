/*
 * Joins the bounded-query and fast-query contracts into one type, adding no methods of its own.
 */
package co.paralleluniverse.spacebase;

public interface FastBoundedQuery<T> extends BoundedSpatialQuery<T>, FastSpatialQuery<T> {
}
