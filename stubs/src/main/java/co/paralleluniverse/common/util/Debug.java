// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.common.util;

import co.paralleluniverse.common.monitoring.FlightRecorder;

/**
 * Debug mode is on with -Dco.paralleluniverse.debug=true; the dump file is named by
 * -Dco.paralleluniverse.debug.dumpFile. In debug mode there is one global flight recorder.
 */
public final class Debug {
    private static final boolean DEBUG = Boolean.getBoolean("co.paralleluniverse.debug");
    private static final boolean ASSERTIONS_ENABLED = assertionsEnabled();
    private static final FlightRecorder GLOBAL_RECORDER = DEBUG ? new FlightRecorder("global") : null;

    private static boolean assertionsEnabled() {
        boolean enabled = false;
        assert enabled = true;
        return enabled;
    }

    public static boolean isDebug() {
        return DEBUG;
    }

    public static boolean isAssertionsEnabled() {
        return ASSERTIONS_ENABLED;
    }

    /**
     * Null outside debug mode.
     */
    public static FlightRecorder getGlobalFlightRecorder() {
        return GLOBAL_RECORDER;
    }

    public static String getDumpFile() {
        return System.getProperty("co.paralleluniverse.debug.dumpFile");
    }

    public static void exit(int code) {
        System.exit(code);
    }

    private Debug() {
    }
}
