/*
 * Extends the tree's JMX performance readings with counts of queries with and without volume, and
 * their average volume.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.monitoring.PerfMXBean;

public interface SpatialPerfMXBean extends PerfMXBean {
    int getQueriesWithVolume();

    int getQueriesWithoutVolume();

    float getAvgQueryVolume();
}
