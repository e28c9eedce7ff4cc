package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.monitoring.PerformanceMonitor;

/**
 * Adds the volume of each query's bounds to the tree's events.
 */
interface SpatialPerformanceMonitor extends PerformanceMonitor {
    void addQueryWithVolume(double volume);

    void addQueryWithoutVolume();
}
