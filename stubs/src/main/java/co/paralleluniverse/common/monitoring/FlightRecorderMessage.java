// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.common.monitoring;

/**
 * Keeps recordingDouble(arg) of each argument, so later changes to an argument do not alter the
 * message; formatting waits until the message is printed.
 */
public class FlightRecorderMessage {
    private final String clazz;
    private final String method;
    private final String format;
    private final Object[] args;

    public FlightRecorderMessage(String clazz, String method, String format, Object[] args) {
        this.clazz = clazz;
        this.method = method;
        this.format = format;
        if (args == null)
            this.args = null;
        else {
            this.args = new Object[args.length];
            for (int i = 0; i < args.length; i++)
                this.args[i] = recordingDouble(args[i]);
        }
    }

    /**
     * The copy of obj to record. Subclasses copy their mutable types; here obj itself is kept.
     */
    public Object recordingDouble(Object obj) {
        return obj;
    }

    @Override
    public String toString() {
        return clazz + "." + method + ": " + (args == null ? format : String.format(format, args));
    }
}
