/*
 * Publishes queue and propagation statistics as a JMX MBean under "performance" and "general",
 * reading them from the supplied PerfMXBean on every access. Five getters pull one field from a
 * fresh getPerfInfo() result; the queue length alone is read directly.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.common.monitoring.SimpleMBean;

/**
 * MBean for sending performance data within general scope. <br><br>
 *
 * Available attributes: <br>
 * 1. getQueueLength <br>
 * 2. getAsyncPropagations <br>
 * 3. getAsyncTimeRatio <br>
 * 4. getTotalPropagations <br>
 * 5. getTotalNodeTouches <br>
 * 6. getPropagateTimeRatio
 */
public class PerfGeneral extends SimpleMBean implements PerfGeneralMXBean {

    private final PerfMXBean perfMonitor;

    public PerfGeneral(String product, String name, PerfMXBean perfMonitor) {
	super(product, name, "performance", "general");
	this.perfMonitor = perfMonitor;
	registerMBean();
    }

    /**
     * Queue length comes straight from the PerfMXBean's own getter rather than from a PerfInfo, so
     * each read reports whatever that call returns at that moment.
     */
    @Override
    public int getQueueLength() {
	return perfMonitor.getQueueLength();
    }

    @Override
    public int getAsyncPropagations() {
	return perfMonitor.getPerfInfo().getAsyncPropagations();
    }

    @Override
    public float getAsyncTimeRatio() {
	return perfMonitor.getPerfInfo().getAsyncTimeRatio();
    }

    @Override
    public float getPropagateTimeRatio() {
	return perfMonitor.getPerfInfo().getPropagateTimeRatio();
    }

    @Override
    public int getTotalNodeTouches() {
	return perfMonitor.getPerfInfo().getTotalNodeTouches();
    }

    @Override
    public int getTotalPropagations() {
	return perfMonitor.getPerfInfo().getTotalPropagations();
    }
}
