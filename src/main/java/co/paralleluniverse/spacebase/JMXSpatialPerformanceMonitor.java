/*
 * Counts spatial queries split by whether a volume was reported, on top of the base monitor's
 * query count, and publishes the snapshots over JMX. collect copies the live counters into the
 * fields the getters return, so readings change only at collection time, while reset clears the
 * live counters.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.monitoring.Counter;
import co.paralleluniverse.db.tree.monitoring.JMXPerformanceMonitor;

import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

class JMXSpatialPerformanceMonitor extends JMXPerformanceMonitor implements SpatialPerformanceMonitor,
        SpatialPerfMXBean, NotificationListener, NotificationEmitter {
    private final Counter queriesWithVolumeCounter = new Counter();
    private final Counter queriesWithoutVolumeCounter = new Counter();
    private final Counter totalQueryVolumeCounter = new Counter();
    private long queriesWithVolume;
    private long queriesWithoutVolume;
    private long totalQueryVolume;
    private double avgQueryVolume;

    public JMXSpatialPerformanceMonitor(String name) {
        super("SpaceBase", name, SpatialPerfMXBean.class);
    }

    @Override
    protected void collect(long intervalNanos) {
        super.collect(intervalNanos);

        this.queriesWithVolume = queriesWithVolumeCounter.get();
        this.queriesWithoutVolume = queriesWithoutVolumeCounter.get();
        this.totalQueryVolume = totalQueryVolumeCounter.get();
        // The average is in the scaled units used by addQueryWithVolume: volumes 0.5 and 1.5 add
        // 2,000,000 over 2 queries, giving 1,000,000. With no queries it is 0.
        this.avgQueryVolume = queriesWithVolume > 0 ? (double) totalQueryVolume / queriesWithVolume : 0.0;
    }

    @Override
    protected void reset() {
        super.reset();
        queriesWithVolumeCounter.reset();
        queriesWithoutVolumeCounter.reset();
        totalQueryVolumeCounter.reset();
    }

    @Override
    public void addQueryWithVolume(double volume) {
        queriesWithVolumeCounter.inc();
        // Scaled by a million and truncated so fractional volumes fit the integer counter; a
        // volume of 0.0025 adds 2500.
        totalQueryVolumeCounter.add((long) (volume * 1e6));
        super.addQuery();
    }

    @Override
    public void addQueryWithoutVolume() {
        queriesWithoutVolumeCounter.inc();
        super.addQuery();
    }

    @Override
    public float getAvgQueryVolume() {
        return (float) avgQueryVolume;
    }

    @Override
    public int getQueriesWithVolume() {
        // The long snapshot is truncated to int.
        return (int) queriesWithVolume;
    }

    @Override
    public int getQueriesWithoutVolume() {
        return (int) queriesWithoutVolume;
    }
}
