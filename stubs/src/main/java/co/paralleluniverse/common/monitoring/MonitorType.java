// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.common.monitoring;

public enum MonitorType {
    JMX, METRICS, NONE
}
