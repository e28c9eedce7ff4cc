/*
 * Wraps a Sync and builds the result only after waiting on it: get blocks on join and then calls
 * makeResult. An interrupt during the wait is rethrown wrapped in a RuntimeException.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.db.api.Sync;

import java.util.concurrent.TimeUnit;

public abstract class RefFuture<T> {
    private final Sync sync;

    public RefFuture(Sync sync) {
        this.sync = sync;
    }

    protected abstract T makeResult();

    public T get() {
        try {
            sync.join();
            return makeResult();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    public boolean isDone() {
        return sync.isDone();
    }

    /**
     * Timed wait that returns the Sync's own answer and never calls makeResult.
     */
    public boolean join(long timeout, TimeUnit unit) throws InterruptedException {
        return sync.join(timeout, unit);
    }
    
    public Sync getSync() {
        return sync;
    }
}
