/*
 * Counts spatial queries with two meters, one for queries with a volume and one without, plus a
 * histogram of volumes, all registered through Metrics under names that metric() builds for
 * "SpaceBase" and the given name. Each add method marks its own meter, then calls the base
 * monitor's addQuery, so both kinds also reach the base class's query accounting.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.monitoring.Metrics;
import co.paralleluniverse.db.tree.monitoring.MetricsPerformanceMonitor;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;

class MetricsSpatialPerformanceMonitor extends MetricsPerformanceMonitor implements SpatialPerformanceMonitor {
    private final Meter queriesWithVolume;
    private final Meter queriesWithoutVolume;
    private final Histogram queryVolume;

    public MetricsSpatialPerformanceMonitor(String name) {
        super("SpaceBase", name);
        this.queriesWithVolume = Metrics.meter(metric("queriesWithVolume"));
        this.queriesWithoutVolume = Metrics.meter(metric("queriesWithoutVolume"));
        this.queryVolume = Metrics.histogram(metric("queryVolume"));
    }

    /**
     * The cast truncates, so a volume of 0.0000004 is recorded as 0, and 2.5 as 2500000.
     */
    @Override
    public void addQueryWithVolume(double volume) {
        queriesWithVolume.mark();
        // The histogram takes whole numbers, so volume is kept in millionths.
        queryVolume.update((long) (volume * 1000000));
        addQuery();
    }

    @Override
    public void addQueryWithoutVolume() {
        queriesWithoutVolume.mark();
        addQuery();
    }
}
