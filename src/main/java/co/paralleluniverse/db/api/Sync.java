package co.paralleluniverse.db.api;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Completion of a tree operation, waited on by a blocking thread.
 */
public interface Sync extends Future<Void> {
    void join() throws InterruptedException;

    /**
     * Returns false when the timeout passed before completion.
     */
    boolean join(long timeout, TimeUnit unit) throws InterruptedException;

    /**
     * An operation that has already completed.
     */
    Sync DONE = new Sync() {
        @Override
        public void join() {
        }

        @Override
        public boolean join(long timeout, TimeUnit unit) {
            return true;
        }

        @Override
        public Void get() {
            return null;
        }

        @Override
        public Void get(long timeout, TimeUnit unit) {
            return null;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }
    };
}
