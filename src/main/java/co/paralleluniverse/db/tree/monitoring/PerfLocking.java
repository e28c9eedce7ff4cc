/*
 * Publishes lock collision, wait-time and optimistic-locking figures as a JMX MBean under
 * "performance" and "locks", forwarding every attribute to a PerfInfo taken from the supplied
 * PerfMXBean. Each getter calls getPerfInfo() separately, so a client reading several attributes,
 * say collisions and then sCollisions, may get them from different PerfInfo objects.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.common.monitoring.SimpleMBean;

/**
 * MBean for sending performance data related to locking/collisions. <br><br>
 *
 * Available attributes: <br>
 * 1. getCollisions <br>
 * 2. getsCollisions <br>
 * 3. getxCollisions <br>
 * 4. getWaitTimeRatio <br>
 * 5. getOptimisticLockingNodes <br>
 * 6. getOptimisticLockingRetries <br>
 * 7. getOptimisticLockingTransactions
 */
public class PerfLocking extends SimpleMBean implements PerfLockingMXBean {

    private final PerfMXBean perfMonitor;

    /**
     * The object name uses "locks"; registerMBean runs after perfMonitor is set so a JMX read
     * cannot reach the bean before then.
     */
    public PerfLocking(String product, String name, PerfMXBean perfMonitor) {
	super(product, name, "performance", "locks");
	this.perfMonitor = perfMonitor;
	registerMBean();
    }

    @Override
    public int getCollisions() {
	return perfMonitor.getPerfInfo().getCollisions();
    }

    @Override
    public float getWaitTimeRatio() {
	return perfMonitor.getPerfInfo().getWaitTimeRatio();
    }

    /**
     * Named getsCollisions so the JMX attribute is sCollisions, matching the PerfInfo getter it
     * forwards to.
     */
    @Override
    public int getsCollisions() {
	return perfMonitor.getPerfInfo().getsCollisions();
    }

    @Override
    public int getxCollisions() {
	return perfMonitor.getPerfInfo().getxCollisions();
    }

    @Override
    public int getOptimisticLockingNodes() {
	return perfMonitor.getPerfInfo().getOptimisticLockingNodes();
    }

    @Override
    public int getOptimisticLockingRetries() {
	return perfMonitor.getPerfInfo().getOptimisticLockingRetries();
    }

    @Override
    public int getOptimisticLockingTransactions() {
	return perfMonitor.getPerfInfo().getOptimisticLockingTransactions();
    }
}
