/*
 * Builds named executors: the concurrent overloads return a ThreadPoolExecutor and the parallel
 * overloads a ForkJoinPool. Overloads without a name take one from autoName, and those without a
 * handler pass null, so each group ends in makeThreadPool or makeForkJoinPool.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.spacebase.util.NamingForkJoinWorkerFactory;
import co.paralleluniverse.spacebase.util.NamingThreadFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jsr166e.ForkJoinPool;

public final class SpaceBaseExecutors {
    /**
     * Shared by both kinds of pool; the first generated name is spacebase-pool-1.
     */
    private static final AtomicInteger nameCounter = new AtomicInteger();

    public static ThreadPoolExecutor concurrent(String name, int parallelism, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        return makeThreadPool(name, parallelism, uncaughtExceptionHandler);
    }

    public static ThreadPoolExecutor concurrent(int parallelism, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        return concurrent(autoName(), parallelism, uncaughtExceptionHandler);
    }

    public static ThreadPoolExecutor concurrent(String name, int parallelism) {
        return concurrent(name, parallelism, null);
    }

    public static ThreadPoolExecutor concurrent(int parallelism) {
        return concurrent(autoName(), parallelism, null);
    }

    public static ForkJoinPool parallel(String name, int parallelism, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        return makeForkJoinPool(name, parallelism, uncaughtExceptionHandler);
    }

    public static ForkJoinPool parallel(int parallelism, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        return parallel(autoName(), parallelism, uncaughtExceptionHandler);
    }

    public static ForkJoinPool parallel(String name, int parallelism) {
        return parallel(name, parallelism, null);
    }

    public static ForkJoinPool parallel(int parallelism) {
        return parallel(autoName(), parallelism, null);
    }

    private static String autoName() {
        return "spacebase-pool-" + nameCounter.incrementAndGet();
    }

    static ThreadPoolExecutor makeThreadPool(String name, int parallelism, final Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        // The queue is unbounded, and a ThreadPoolExecutor only adds threads beyond the core size
        // when its queue is full, so the pool stays at parallelism threads and the large maximum
        // and 10 ms keep-alive do not come into play.
        final BlockingQueue<Runnable> propQueue = new LinkedBlockingDeque<Runnable>();
        return new ThreadPoolExecutor(parallelism, Integer.MAX_VALUE, 10L, TimeUnit.MILLISECONDS, propQueue, new NamingThreadFactory(name), new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor p) {
                // After shutdown, rejected tasks are dropped silently; otherwise the caller gets
                // the exception.
                if (p.isShutdown())
                    return;
                throw new RejectedExecutionException("Task " + r.toString() + " rejected from " + p.toString());
            }
        }) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                // t is non-null only when a task's run threw; tasks wrapped by submit keep their
                // exception in the Future and never reach the handler.
                if (t != null && uncaughtExceptionHandler != null)
                    uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
            }
        };
    }

    public static ForkJoinPool makeForkJoinPool(String name, int parallelism, final Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        // The final true selects async mode, in which tasks that are never joined run in FIFO
        // order.
        return new ForkJoinPool(parallelism, new NamingForkJoinWorkerFactory(name), uncaughtExceptionHandler, true);
    }

    private SpaceBaseExecutors() {
    }
}
