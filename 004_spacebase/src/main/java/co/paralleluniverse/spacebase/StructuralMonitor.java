package co.paralleluniverse.spacebase;

/**
 * Marker interface with no members.
 */
interface StructuralMonitor {
}
