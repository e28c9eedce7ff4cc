package co.paralleluniverse.db.quasar;

import co.paralleluniverse.fibers.SuspendExecution;

import java.util.concurrent.TimeUnit;

/**
 * Completion of a tree operation, waited on by a fiber or a thread.
 */
public interface Sync {
    void join() throws InterruptedException, SuspendExecution;

    /**
     * Returns false when the timeout passed before completion.
     */
    boolean join(long timeout, TimeUnit unit) throws InterruptedException, SuspendExecution;

    boolean isDone();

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
        public boolean isDone() {
            return true;
        }
    };
}
