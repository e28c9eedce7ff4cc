package co.paralleluniverse.db.quasar;

import co.paralleluniverse.db.tree.Scheduler;

/**
 * A transaction block on elements of type T, run as one scheduler job.
 */
public interface TXN<T> {
    Scheduler.Job getJob();
}
