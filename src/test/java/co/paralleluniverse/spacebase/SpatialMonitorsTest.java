/*
 * Checks that both spatial performance monitors record query volumes scaled by a million. The JMX
 * monitor is read through the platform MBean server after an explicit refresh. The metrics monitor
 * is read from the named histogram and meters.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.monitoring.Metrics;
import co.paralleluniverse.common.monitoring.MonitoringServices;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

import static org.junit.Assert.*;

public class SpatialMonitorsTest {
    @Test
    public void jmxMonitorAveragesQueryVolumesInMillionths() throws Exception {
        final JMXSpatialPerformanceMonitor monitor = new JMXSpatialPerformanceMonitor("volumes");
        // collect only on refresh() below
        MonitoringServices.getInstance().removePerfNotificationListener(monitor);
        // The volumes 0.5 and 1.5 average to 1.0, which is reported as 1,000,000.
        monitor.addQueryWithVolume(0.5);
        monitor.addQueryWithVolume(1.5);
        monitor.addQueryWithoutVolume();
        monitor.refresh();

        final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        final ObjectName name = new ObjectName("co.paralleluniverse:type=SpaceBase,name=volumes,monitor=performance");
        assertEquals(2, server.getAttribute(name, "QueriesWithVolume"));
        assertEquals(1, server.getAttribute(name, "QueriesWithoutVolume"));
        assertEquals(1000000f, server.getAttribute(name, "AvgQueryVolume"));
        // Queries counts both kinds, 2 with a volume plus 1 without.
        assertEquals(3, server.getAttribute(name, "Queries"));
        monitor.unregisterMBean();
    }

    @Test
    public void metricsMonitorRecordsQueryVolumesInMillionths() {
        final MetricsSpatialPerformanceMonitor monitor = new MetricsSpatialPerformanceMonitor("volumes");
        monitor.addQueryWithVolume(0.25);
        monitor.addQueryWithoutVolume();

        // A volume of 0.25 is recorded as 250000.
        assertArrayEquals(new long[]{250000}, Metrics.histogram("co.paralleluniverse.SpaceBase.queryVolume.volumes").getSnapshot().getValues());
        assertEquals(1, Metrics.meter("co.paralleluniverse.SpaceBase.queriesWithoutVolume.volumes").getCount());
        // The queries meter counts the query with a volume and the one without.
        assertEquals(2, Metrics.meter("co.paralleluniverse.SpaceBase.queries.volumes").getCount());
    }
}
