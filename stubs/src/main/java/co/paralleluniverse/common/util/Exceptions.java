// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.common.util;

import com.google.common.base.Throwables;

public final class Exceptions {
    /**
     * Throws t itself when it is unchecked, else wrapped in a RuntimeException. Declared to return
     * so callers can write {@code throw Exceptions.rethrow(t)}.
     */
    public static RuntimeException rethrow(Throwable t) {
        Throwables.throwIfUnchecked(t);
        throw new RuntimeException(t);
    }

    private Exceptions() {
    }
}
