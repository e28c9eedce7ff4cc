/*
 * Extends the JMX fork-join scheduler monitor by recording each finished task's run count in a
 * metrics histogram.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.common.monitoring.Metrics;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;

import java.util.Map;
import java.util.concurrent.ForkJoinPool;

public class MetricsForkJoinSchedulerMonitor extends JMXForkJoinSchedulerMonitor {
    private final Histogram runsPerTask;

    public MetricsForkJoinSchedulerMonitor(String name, ForkJoinPool fjPool, Map<?, Integer> highContentionObjects) {
        super(name, fjPool, highContentionObjects);
        // MetricRegistry.name joins the class name, "runsPerTask" and the monitor name with dots.
        this.runsPerTask = Metrics.histogram(MetricRegistry.name(MetricsForkJoinSchedulerMonitor.class, "runsPerTask", name));
    }

    @Override
    public void doneTask(int runs) {
        this.runsPerTask.update(runs);
    }
}
