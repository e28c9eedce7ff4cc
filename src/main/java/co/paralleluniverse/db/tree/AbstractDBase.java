/*
 * Base for database front ends that wrap one Tree and pass the current job and token lookups
 * through to the tree and its scheduler.
 */
package co.paralleluniverse.db.tree;

public abstract class AbstractDBase<R, T> {
    protected final Tree<R, T> tree;

    public AbstractDBase(Tree<R, T> tree) {
        this.tree = tree;
    }

    /**
     * Returns the underlying {@link Tree tree} instance.
     */
    public Tree<R, T> getTree() {
        return tree;
    }

    protected void setCurrentTransaction(Scheduler.Job<R> job) {
        final Scheduler sched = tree.getScheduler();
        // Only a ConcurrentScheduler tracks a current transaction; with any other scheduler this
        // does nothing.
        if (sched instanceof ConcurrentScheduler)
            ((ConcurrentScheduler) sched).setCurrentTransaction((ConcurrentScheduler.Job) job);
    }

    protected R getDataRef(DbToken token) {
        return tree.getDataRef(token);
    }    
}
