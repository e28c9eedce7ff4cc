/*
 * Meets SpatialPerformanceMonitor with empty query hooks over NoPerformanceMonitor, so neither
 * query kind nor any volume is recorded.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.monitoring.NoPerformanceMonitor;

class NoSpatialPerformanceMonitor extends NoPerformanceMonitor implements SpatialPerformanceMonitor {
    @Override
    public void addQueryWithVolume(double volume) {
    }

    @Override
    public void addQueryWithoutVolume() {
    }
}
