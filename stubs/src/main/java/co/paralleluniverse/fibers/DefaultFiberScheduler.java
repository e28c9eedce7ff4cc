// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.fibers;

public final class DefaultFiberScheduler {
    private static final FiberForkJoinScheduler instance = new FiberForkJoinScheduler();

    /**
     * The process-wide scheduler, created when first asked for.
     */
    public static FiberForkJoinScheduler getInstance() {
        return instance;
    }

    private DefaultFiberScheduler() {
    }
}
