// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.common.monitoring;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

/**
 * The metrics of the whole process, in one registry; a name always gives the same metric.
 */
public final class Metrics {
    private static final MetricRegistry registry = new MetricRegistry();

    public static com.codahale.metrics.Counter counter(String name) {
        return registry.counter(name);
    }

    public static Meter meter(String name) {
        return registry.meter(name);
    }

    public static Timer timer(String name) {
        return registry.timer(name);
    }

    public static Histogram histogram(String name) {
        return registry.histogram(name);
    }

    private Metrics() {
    }
}
