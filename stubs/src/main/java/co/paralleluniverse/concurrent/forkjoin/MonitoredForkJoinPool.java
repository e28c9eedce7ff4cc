// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.concurrent.forkjoin;

import java.util.concurrent.ForkJoinPool;

/**
 * A JDK fork/join pool; its workers take their names from the factory.
 */
public class MonitoredForkJoinPool extends ForkJoinPool {
    public MonitoredForkJoinPool(String name, int parallelism, ForkJoinWorkerThreadFactory factory,
            Thread.UncaughtExceptionHandler handler, boolean asyncMode) {
        super(parallelism, factory, handler, asyncMode);
    }
}
