package co.paralleluniverse.db.api;

import co.paralleluniverse.concurrent.forkjoin.ExtendedForkJoinWorkerFactory;
import co.paralleluniverse.concurrent.forkjoin.MonitoredForkJoinPool;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static factories for thread pools and fork/join pools. Pools made by makeThreadPool use daemon
 * threads. The class cannot be instantiated.
 */
public class DbExecutors {
    private final static AtomicInteger nameCounter = new AtomicInteger();

    /**
     * The counter is shared by the whole process and every auto-named pool takes the next number,
     * so the first name is "paralleluniverse-pool-1".
     */
    private static String autoName() {
        return "paralleluniverse-pool-" + nameCounter.incrementAndGet();
    }

    /**
     * Creates a normal ThreadPool
     * <p/>
     * The application should call {@link Runtime#addShutdownHook(java.lang.Thread) addShutdownHook} to call {@link ExecutorService#shutdown() shutdown} on the returned {@code ExecutorService}.
     */
    public static ThreadPoolExecutor concurrent(String name, int parallelism,
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {

        return makeThreadPool(name, parallelism, uncaughtExceptionHandler);
    }

    /**
     * Creates an ThreadPoolExecutor
     * <p/>
     * The application should call {@link Runtime#addShutdownHook(java.lang.Thread) addShutdownHook} to call {@link ExecutorService#shutdown() shutdown} on the returned {@code ExecutorService}.
     * <p/>
     */
    public static ThreadPoolExecutor concurrent(int parallelism,
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        return concurrent(autoName(), parallelism, uncaughtExceptionHandler);
    }

    /**
     * Creates an ThreadPoolExecutor
     * <p/>
     * The application should call {@link Runtime#addShutdownHook(java.lang.Thread) addShutdownHook} to call {@link ExecutorService#shutdown() shutdown} on the returned {@code ExecutorService}.
     * <p/>
     */
    public static ThreadPoolExecutor concurrent(String name, int parallelism) {
        // With a null handler, afterExecute forwards nothing.
        return concurrent(name, parallelism, null);
    }

    /**
     * Creates an ThreadPoolExecutor
     * <p/>
     * The application should call {@link Runtime#addShutdownHook(java.lang.Thread) addShutdownHook} to call {@link ExecutorService#shutdown() shutdown} on the returned {@code ExecutorService}.
     * <p/>
     */
    public static ThreadPoolExecutor concurrent(int parallelism) {
        return concurrent(autoName(), parallelism);
    }

    /**
     * Creates a parallel fork/join pool.
     * <p/>
     * The application should call {@link Runtime#addShutdownHook(java.lang.Thread) addShutdownHook} to call {@link ExecutorService#shutdown() shutdown} on the returned {@code ExecutorService}.
     * <p/>
     */
    public static ForkJoinPool parallel(String name, int parallelism,
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {

        return makeForkJoinPool(name, parallelism, uncaughtExceptionHandler);
    }

    /**
     * Creates a parallel fork/join pool.
     * <p/>
     * The application should call {@link Runtime#addShutdownHook(java.lang.Thread) addShutdownHook} to call {@link ExecutorService#shutdown() shutdown} on the returned {@code ExecutorService}.
     * <p/>
     */
    public static ForkJoinPool parallel(int parallelism, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        return parallel(autoName(), parallelism, uncaughtExceptionHandler);
    }

    /**
     * Creates a parallel fork/join pool.
     * <p/>
     * The application should call {@link Runtime#addShutdownHook(java.lang.Thread) addShutdownHook} to call {@link ExecutorService#shutdown() shutdown} on the returned {@code ExecutorService}.
     * <p/>
     */
    public static ForkJoinPool parallel(String name, int parallelism) {
        return parallel(name, parallelism, null);
    }

    /**
     * Creates a parallel fork/join pool.
     * <p/>
     * The application should call {@link Runtime#addShutdownHook(java.lang.Thread) addShutdownHook} to call {@link ExecutorService#shutdown() shutdown} on the returned {@code ExecutorService}.
     * <p/>
     */
    public static ForkJoinPool parallel(int parallelism) {
        return parallel(autoName(), parallelism);
    }

    private static ThreadPoolExecutor makeThreadPool(String name, int parallelism,
            final Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        final BlockingQueue<Runnable> propQueue = new LinkedBlockingDeque<>();

        // With an unbounded queue, ThreadPoolExecutor adds threads beyond the core size only when
        // a queue offer fails. Pending tasks therefore wait in the queue with at most parallelism
        // threads running. The 10 ms keep-alive applies only to threads above the core size.
        return new ThreadPoolExecutor(parallelism, Integer.MAX_VALUE, 10, TimeUnit.MILLISECONDS,
                propQueue,
                new ThreadFactoryBuilder().setNameFormat(name + "-%d").setDaemon(true).build(),
                new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                        // Tasks rejected after shutdown are silently dropped. Any other rejection
                        // throws.
                        if (e.isShutdown()) {
                            return;
                        }
                        throw new RejectedExecutionException("Task " + r.toString()
                                + " rejected from "
                                + e.toString());
                    }
                }) {

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                // t is non-null only for a Runnable that threw out of run(). Tasks passed to
                // submit() capture their exception in the Future, so nothing reaches the handler
                // here.
                if (t != null && uncaughtExceptionHandler != null)
                    uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
            }
        };
    }

    private static ForkJoinPool makeForkJoinPool(String name, int parallelism,
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        // The same name is used for the pool and for its worker factory.
        return new MonitoredForkJoinPool(name, parallelism, new ExtendedForkJoinWorkerFactory(name), uncaughtExceptionHandler, true);
    }

    private DbExecutors() {
    }
}
