/*
 * Marker interface with no methods; implementing it adds no behavior.
 */
package co.paralleluniverse.db.tree.monitoring;

public interface StructuralMonitor {
}
