// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.concurrent.forkjoin;

import java.util.concurrent.ForkJoinTask;

public final class ForkJoinUtil {
    public static boolean inForkJoinPool() {
        return ForkJoinTask.inForkJoinPool();
    }

    private ForkJoinUtil() {
    }
}
