package co.paralleluniverse.db.tree;

/**
 * The completion signal of a job: bound to the job when the job is made, released by done() when
 * the job finishes, and then waiting for the syncers of its child jobs too.
 */
public interface Syncer {
    void setJob(Scheduler.Job<?> job);

    void addChild(Syncer child);

    void done();

    /**
     * Makes the syncer pending again, for a job that descends again.
     */
    void reset();
}
