/*
 * Publishes descent statistics as a JMX MBean under "performance" and "descends", forwarding each
 * attribute read to the supplied PerfMXBean and holding no state besides that reference.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.common.monitoring.SimpleMBean;

/**
 * MBean for sending performance data related to descent operations. <br><br>
 * Available attributes: <br>
 * 1. getDescends <br>
 * 2. getDescendTimeRatio <br>
 * 3. getAvgDescendBifurcationLevel <br>
 * 4. getAvgDescendXBifurcationLevel
 */
public class PerfDescends extends SimpleMBean implements PerfDescendsMXBean {

    private final PerfMXBean perfMonitor;

    /**
     * Registers only after perfMonitor is assigned.
     */
    public PerfDescends(String product, String name, PerfMXBean perfMonitor) {
	super(product, name, "performance", "descends");
	this.perfMonitor = perfMonitor;
	registerMBean();
    }

    /**
     * Unlike the other three getters, this one reads the PerfMXBean's own attribute instead of
     * going through getPerfInfo(), so it takes no PerfInfo object.
     */
    @Override
    public float getAvgDescendBifurcationLevel() {
	return perfMonitor.getAvgDescendBifurcationLevel();
    }

    @Override
    public float getAvgDescendXBifurcationLevel() {
	return perfMonitor.getPerfInfo().getAvgDescendXBifurcationLevel();
    }

    @Override
    public float getDescendTimeRatio() {
	return perfMonitor.getPerfInfo().getDescendTimeRatio();
    }

    @Override
    public int getDescends() {
	return perfMonitor.getPerfInfo().getDescends();
    }
}
