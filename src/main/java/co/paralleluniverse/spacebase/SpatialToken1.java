/*
 * Token that resolves an element's data reference lazily. The single volatile field holds either
 * the reference itself or a RefFuture for it. getDataRef, join and the timed join resolve a
 * pending future and store its result in that field, so later calls skip the future. Once the
 * field holds a plain reference or null, isDone is true and both joins return at once. Equality
 * and hashing follow whatever object the field holds at the time of the call.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.DbToken1;
import co.paralleluniverse.db.tree.RefFuture;

import java.io.Serializable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link DbToken1} holding either an element's data reference or a {@link RefFuture} that will produce it.
 *
 * Note: a null dataRefOrFuture means the reference has been cleared.
 */
class SpatialToken1<R, T> extends DbToken1<R, T> implements SpatialToken, Serializable {
    /**
     * Holds an R, a RefFuture<R>, or null after clearRef. Every reader copies it into a local
     * first, so the type check and the use see the same value.
     */
    private volatile Object dataRefOrFuture;

    SpatialToken1(R dataRef) {
        this.dataRefOrFuture = dataRef;
    }

    SpatialToken1(RefFuture<R> future) {
        this.dataRefOrFuture = future;
    }

    @Override
    protected R getDataRef() {
        final Object drof = dataRefOrFuture;
        if (drof != null && drof instanceof RefFuture) {
            @SuppressWarnings("unchecked")
            final RefFuture<R> future = (RefFuture<R>) drof;
            // Blocks on the future and overwrites the field with its result, so the next call
            // returns directly.
            return (R) (dataRefOrFuture = future.get());
        }
        return (R) drof;
    }

    void clearRef() {
        this.dataRefOrFuture = null;
    }

    void setDataRef(R dataRef) {
        this.dataRefOrFuture = dataRef;
    }

    public Object getDataRefOrFuture() {
        return dataRefOrFuture;
    }

    @Override
    public boolean isDone() {
        final Object drof = dataRefOrFuture;
        if (drof != null && drof instanceof RefFuture) {
            @SuppressWarnings("unchecked")
            final RefFuture<R> future = (RefFuture<R>) drof;
            return future.isDone();
        }
        return true;
    }

    @Override
    public void join() throws InterruptedException {
        final Object drof = dataRefOrFuture;
        if (drof != null && drof instanceof RefFuture) {
            @SuppressWarnings("unchecked")
            final RefFuture<R> future = (RefFuture<R>) drof;
            dataRefOrFuture = future.get();
        }
    }

    @Override
    public boolean join(long timeout, TimeUnit unit) throws InterruptedException {
        final Object drof = dataRefOrFuture;
        if (drof != null && drof instanceof RefFuture) {
            @SuppressWarnings("unchecked")
            final RefFuture<R> future = (RefFuture<R>) drof;
            // On timeout the future stays in the field and false is returned, so a later join or
            // getDataRef can still resolve it.
            if (!future.join(timeout, unit))
                return false;

            dataRefOrFuture = future.get();
            return true;
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        @SuppressWarnings("unchecked")
        final SpatialToken1<R, T> other = (SpatialToken1<R, T>) obj;
        final Object drof = dataRefOrFuture;
        final Object odrof = other.dataRefOrFuture;
        // Two tokens are equal when they hold the same or equal objects. A token still holding a
        // future therefore equals only a token holding an equal future, not one holding the
        // resolved reference.
        if (drof != odrof && (drof == null || !drof.equals(odrof)))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        final Object drof = dataRefOrFuture;
        // Example: a cleared token hashes to 71 * 7 + 0 = 497.
        hash = 71 * hash + (drof != null ? drof.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "SpatialToken{" + "dataRefOrFuture=" + dataRefOrFuture + '}';
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancellation is not supported: cancel always returns false and nothing is stopped.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public Void get() throws InterruptedException, ExecutionException {
        // Waits for the reference and then returns null, since the token yields no Void value of
        // its own.
        join();
        return null;
    }

    @Override
    public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // Turns the timed join's false result into the TimeoutException that the Future contract
        // expects.
        if (!join(timeout, unit))
            throw new TimeoutException();
        return null;
    }
}
