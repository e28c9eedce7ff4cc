/*
 * Checks both JMX monitors through the platform MBean server. Counters fed to a performance
 * monitor appear, after refresh, as attributes of beans split by kind. A fork-join monitor exposes
 * its pool's parallelism, task statistics and a table of contended locks. Beans are found by their
 * name key plus one key property value. Each test ends by unregistering and checking that no bean
 * with that name remains.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.common.monitoring.MonitoringServices;
import co.paralleluniverse.db.tree.LockMode;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.concurrent.ForkJoinPool;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.TabularData;

import org.junit.Test;

import static org.junit.Assert.*;

public class MonitorsTest {
    /**
     * This is the JVM-wide server, so it sees the beans the monitors register.
     */
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    /**
     * The attribute of the bean of the given name whose key properties include the given value.
     */
    private Object attr(String name, String kind, String attribute) throws Exception {
        // The pattern matches every bean whose name key equals name, whatever its other keys. The
        // first bean in the returned set that has kind among its key values supplies the
        // attribute.
        for (ObjectName on : server.queryNames(new ObjectName("co.paralleluniverse:name=" + name + ",*"), null)) {
            if (on.getKeyPropertyList().containsValue(kind))
                return server.getAttribute(on, attribute);
        }
        throw new AssertionError("no " + kind + " bean for " + name);
    }

    @Test
    public void performanceMonitorReportsEachIntervalThroughItsBeans() throws Exception {
        final JMXPerformanceMonitor monitor = new JMXPerformanceMonitor("test", "perf", PerfMXBean.class);
        // collect only on refresh() below
        MonitoringServices.getInstance().removePerfNotificationListener(monitor);

        monitor.addInsert();
        monitor.addInsert();
        monitor.addQuery();
        monitor.addQueryResults(6);
        // Three collisions, one of them exclusive, give Collisions 3 and xCollisions 1.
        monitor.addCollision(LockMode.X, 10);
        monitor.addCollision(LockMode.S, 10);
        monitor.addCollision(LockMode.S, 10);
        monitor.addSuccessfulClimb(10);
        monitor.addDescend(null, 10);
        monitor.addNodeTouch();
        // Publishes the counts gathered since the last refresh to the beans.
        monitor.refresh();

        assertEquals(2, attr("perf", "transactions", "Inserts"));
        assertEquals(1, attr("perf", "transactions", "Queries"));
        // 6 results over 1 query average to the float 6.0.
        assertEquals(6.0f, attr("perf", "transactions", "AvgQueryResults"));
        assertEquals(3, attr("perf", "locks", "Collisions"));
        assertEquals(1, attr("perf", "locks", "xCollisions"));
        assertEquals(1, attr("perf", "climbs", "SuccessfulClimbs"));
        assertEquals(1, attr("perf", "descends", "Descends"));
        assertEquals(1, attr("perf", "general", "TotalNodeTouches"));
        // a JMX client rebuilds the snapshot from its open data
        assertEquals(2, JMX.newMXBeanProxy(server, new ObjectName("co.paralleluniverse:type=test,name=perf,monitor=performance"), PerfMXBean.class).getPerfInfo().getInserts());

        // A second refresh with no new events reports zeros, so each interval's counts stand
        // alone.
        monitor.refresh();
        assertEquals(0, attr("perf", "transactions", "Inserts"));
        assertEquals(0, attr("perf", "transactions", "Queries"));

        monitor.unregisterMBean();
        // Unregistering removes every bean under this name, whatever its kind.
        assertTrue(server.queryNames(new ObjectName("co.paralleluniverse:name=perf,*"), null).isEmpty());
    }

    @Test
    public void forkJoinMonitorReportsPoolAndContention() throws Exception {
        final ForkJoinPool pool = new ForkJoinPool(3);
        // The map seeds the contended-locks table with the value 4 under the key lock.
        final JMXForkJoinSchedulerMonitor monitor = new JMXForkJoinSchedulerMonitor("fj", pool, Collections.singletonMap("lock", 4));
        monitor.doneTask(1);
        monitor.doneTask(3);

        assertEquals(3, attr("fj", "forkjoin", "Parallelism"));
        // doneTask arguments of 1 and 3 average to 2.0.
        assertEquals(2.0f, attr("fj", "forkjoin", "AvgRunsPerTask"));
        // The TabularData row is looked up by its key, lock, and its value column holds 4.
        assertEquals(4, ((TabularData) attr("fj", "forkjoin", "HighContentionLocks")).get(new Object[]{"lock"}).get("value"));

        monitor.unregister();
        assertTrue(server.queryNames(new ObjectName("co.paralleluniverse:name=fj,*"), null).isEmpty());
        pool.shutdown();
    }
}
