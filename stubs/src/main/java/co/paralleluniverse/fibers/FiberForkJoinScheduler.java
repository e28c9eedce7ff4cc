// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.fibers;

import java.util.concurrent.ForkJoinPool;

/**
 * Owns an async-mode (FIFO) fork/join pool with one worker per processor.
 */
public class FiberForkJoinScheduler {
    private final ForkJoinPool pool = new ForkJoinPool(Runtime.getRuntime().availableProcessors(),
            ForkJoinPool.defaultForkJoinWorkerThreadFactory, null, true);

    FiberForkJoinScheduler() {
    }

    public ForkJoinPool getForkJoinPool() {
        return pool;
    }
}
