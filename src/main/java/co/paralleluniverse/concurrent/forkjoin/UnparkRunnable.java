/*
 * Runs as a fork/join action that unparks the given task with the given blocker, unless the future
 * has been cancelled by then. Calling it as a plain Runnable throws AssertionError.
 */
package co.paralleluniverse.concurrent.forkjoin;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.RecursiveAction;

public class UnparkRunnable extends RecursiveAction implements Runnable {
    private final ListenableFuture<?> future;
    private final BlockableForkJoinTask<?> task;
    private final Object blocker;

    public UnparkRunnable(ListenableFuture<?> future, BlockableForkJoinTask<?> task, Object blocker) {
        this.future = future;
        this.task = task;
        this.blocker = blocker;
    }

    protected void compute() {
        if (!future.isCancelled())
            task.unpark(blocker);
    }

    public void run() {
        throw new AssertionError();
    }
}
