package co.paralleluniverse.spacebase.monitoring;

/**
 * As an MXBean method with a parameter and no return value, dump is exposed to JMX clients as an
 * operation.
 */
public interface FlightRecorderMXBean {

    /**
     * Dump flight recorder events to file
     */
    public void dump(String fileName);
}
