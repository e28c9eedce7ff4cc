package co.paralleluniverse.spacebase;

abstract class SyncFuture<T> {
    private final Sync sync;

    public SyncFuture(Sync sync) {
        this.sync = sync;
    }

    protected abstract T makeResult();

    /**
     * Blocks until the sync completes, then builds the result. An interruption is rethrown as an
     * unchecked RuntimeException.
     */
    public T get() {
        try {
            sync.join();
            return makeResult();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    public Sync getSync() {
        return sync;
    }
}
