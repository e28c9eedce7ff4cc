/*
 * Publishes climb statistics as a JMX MBean named from product, name, "performance" and "climbs",
 * forwarding each attribute to the PerfInfo returned by the given PerfMXBean. Nothing is cached:
 * every attribute read calls getPerfInfo() again.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.common.monitoring.SimpleMBean;

/**
 * MBean for sending performance data related to climb operations. <br><br>
 * Available attributes: <br>
 * 1. getClimbAttempts <br>
 * 2. getSuccessfulClimbs <br>
 * 3. getUnsuccessfulClimbs <br>
 * 4. getAvgClimbLevels <br>
 * 5. getClimbTimeRatio
 */
public class PerfClimbs extends SimpleMBean implements PerfClimbsMXBean {

    private final PerfMXBean perfMonitor;

    /**
     * registerMBean runs after the field is assigned, so no attribute read through JMX can reach
     * the bean while perfMonitor is unset.
     */
    public PerfClimbs(String product, String name, PerfMXBean perfMonitor) {
	super(product, name, "performance", "climbs");
	this.perfMonitor = perfMonitor;
	registerMBean();
    }

    @Override
    public float getAvgClimbLevels() {
	return perfMonitor.getPerfInfo().getAvgClimbLevels();
    }

    @Override
    public int getClimbAttempts() {
	return perfMonitor.getPerfInfo().getClimbAttempts();
    }

    @Override
    public float getClimbTimeRatio() {
	return perfMonitor.getPerfInfo().getClimbTimeRatio();
    }

    @Override
    public int getSuccessfulClimbs() {
	return perfMonitor.getPerfInfo().getSuccessfulClimbs();
    }

    @Override
    public int getUnsuccessfulClimbs() {
	return perfMonitor.getPerfInfo().getUnsuccessfulClimbs();
    }
}
