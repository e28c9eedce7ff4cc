// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.concurrent.forkjoin;

public final class ParkableForkJoinTask {
    /**
     * Unwinds a task that must park. Tasks never park here (a lock wait blocks the worker), so it
     * is never thrown.
     */
    public static class Park extends Error {
        public Park() {
            super(null, null, false, false);
        }
    }

    private ParkableForkJoinTask() {
    }
}
