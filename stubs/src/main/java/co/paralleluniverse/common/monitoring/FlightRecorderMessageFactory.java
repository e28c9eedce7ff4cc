// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.common.monitoring;

public interface FlightRecorderMessageFactory {
    FlightRecorderMessage makeFlightRecorderMessage(String clazz, String method, String format, Object[] args);
}
