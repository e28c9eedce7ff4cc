// Stand-in for the maker's library class (not available here): fibers are plain threads here.
package co.paralleluniverse.fibers;

public final class Fiber {
    private Fiber() {
    }

    /**
     * The fiber running the caller, or null outside a fiber. No fiber is ever created here, so every
     * caller runs on a plain thread.
     */
    public static Fiber currentFiber() {
        return null;
    }
}
