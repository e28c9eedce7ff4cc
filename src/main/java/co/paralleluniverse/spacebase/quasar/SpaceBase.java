package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.api.Transactional;
import co.paralleluniverse.db.quasar.DBase;
import co.paralleluniverse.db.quasar.Sync;
import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.BoundedSpatialQuery;
import co.paralleluniverse.spacebase.ElementAndBounds;
import co.paralleluniverse.spacebase.SpatialJoinQuery;
import co.paralleluniverse.spacebase.SpatialJoinVisitor;
import co.paralleluniverse.spacebase.SpatialModifyingVisitor;
import co.paralleluniverse.spacebase.SpatialQuery;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.SpatialVisitor;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * SpaceBase: N-dimensional in-memory database.
 * <p/>
 * @param <T> the type of objects stored in the store.
 *
 */
public interface SpaceBase<T> extends DBase<T> {

    /**
     * Returns the name of the store.
     */
    @Override
    String getName();

    /**
     * Sets whether or not a strand created from the current thread should use Quasar's Strand API for synchronization.
     * <p/>
     * The default for this setting is {@code false}.
     * <p/>
     * <p/>
     * <b>Note:</b> This is a <b>per-thread</b> setting.
     *
     * @param async whether or not a {@code Strand} created from the current thread should use Quasar's Strand API for synchronization.
     */
    @Override
    void setCurrentStrandAsynchronous(boolean async);

    /**
     * Returns whether or not a strand created from the current thread should use Quasar's Strand API for synchronization.
     *
     * @return {@link #setCurrentStrandAsynchronous(boolean) }
     */
    @Override
    boolean isCurrentStrandAsynchronous();

    /**
     * Sets the default timeout value for all subsequent locking operations.
     *
     * @param millis the timeout in milliseconds
     */
    void setDefaultTimeoutMillis(long millis);

    /**
     * Gets the default timeout value for all subsequent locking operations.
     *
     * @return the timeout in milliseconds
     */
    long getDefaultTimeoutMillis();

    /**
     * Waits for all pending operations to complete, if any.
     *
     * @throws InterruptedException
     * @throws SuspendExecution
     */
    @Override
    void joinAllPendingOperations() throws InterruptedException, SuspendExecution;

    /**
     * Gets the size of the space.
     * This operation might not be efficient.
     *
     * @return
     * @throws SuspendExecution
     */
    int size() throws SuspendExecution;

    /**
     * Tests if a token corresponds to a point in space.
     *
     * @param token the token
     * @return {@code true} if the token corresponds to a point in space; {@code false} otherwise.
     */
    boolean contains(SpatialToken token);

    /**
     * (Non-locking) gets an element by its token.
     * THIS METHOD IS NOT THREAD SAFE!
     *
     * @param token
     */
    @Deprecated
    ElementAndBounds<T> getElement(SpatialToken token);

    /**
     * (Non-locking) gets the bounds of an element by its token.
     * THIS METHOD IS NOT THREAD SAFE!
     *
     * @param token
     */
    AABB getBounds(SpatialToken token);

    /**
     * Returns a handle for reading the element of token. The handle must be closed to end its
     * transaction.
     */
    Element<T> readElement(SpatialToken token) throws InterruptedException, SuspendExecution;

    /**
     * Like readElement(token), but throws TimeoutException if the handle is not obtained within
     * the timeout.
     */
    Element<T> readElement(SpatialToken token, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution;

    /**
     * Returns a handle allowing writes to the element of token. The handle must be closed to end
     * its transaction.
     */
    Element<T> writeElement(SpatialToken token) throws InterruptedException, SuspendExecution;

    /**
     * Like writeElement(token), but throws TimeoutException if the handle is not obtained within
     * the timeout.
     */
    Element<T> writeElement(SpatialToken token, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution;

    /**
     * Inserts an element into the space.
     *
     * @param elem
     * @param bounds the bounding box
     * @return A token that can be used to update the object's bounds, or delete the object.
     * @throws SuspendExecution
     */
    SpatialToken insert(T elem, AABB bounds) throws SuspendExecution;

    /**
     * Inserts an element given as a Transactional with the given bounds. Returns the token for
     * later updates or deletion.
     */
    SpatialToken insert(Transactional<? extends T> transactional, AABB bounds) throws SuspendExecution;

    /**
     * Updates an element's bounds.
     *
     * @param token
     * @param bounds the new bounding box
     * @return A {@link Sync} object that will be completed when the operation is done
     * @throws SuspendExecution
     */
    Sync update(SpatialToken token, AABB bounds) throws SuspendExecution;

    /**
     * Removes a point from space.
     *
     * @param token
     * @return
     */
    Sync delete(SpatialToken token) throws SuspendExecution;

    /**
     * Finds the token for an element, based on its bounds.
     *
     * @param elem
     * @param bounds the element's bounding box
     * @return the element's token or {@code null} if it is not in the database.
     */
    SpatialToken find(T elem, AABB bounds) throws SuspendExecution;

    /**
     * Returns a closeable updater for the element of token, able to delete it or change its
     * bounds. Closing it ends the transaction.
     */
    ElementUpdater1<T> update(SpatialToken token) throws InterruptedException, SuspendExecution;

    /**
     * Like update(token), but throws TimeoutException if the updater is not obtained within the
     * timeout.
     */
    ElementUpdater1<T> update(SpatialToken token, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution;

    /**
     * Runs a query and returns its result set.
     *
     * @param query
     * @return
     * @throws RuntimeException
     * @throws SuspendExecution
     * @throws InterruptedException
     */
    ResultSet<T> query(SpatialQuery<? super T> query) throws InterruptedException, SuspendExecution;

    /**
     * Like query(query), but throws TimeoutException if the result is not ready within the
     * timeout.
     */
    ResultSet<T> query(SpatialQuery<? super T> query, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution;

    /**
     * Runs a query and colecting all points in the result set.
     * <p/>
     * <b>Important:</b> Because all elements in the result set of {@code query} will become available for update, both
     * {@code query} and {@code updateQuery} must cover the same set of elements (that is, if {@code w} is the set of
     * all elements, then the following must be true: {@code query(query).containsAll(query(updateQuery)) && query(updateQuery).containsAll(query(query))}
     * <p/>
     * @param query the query for the RESULT set
     * @param updateQuery the query for the set of elements for which the returned {@link ElementUpdater} objects will
     *                enabling updating the element.
     * @param collect If true then this operation will also return the result in a collection
     * @return the result set
     * @throws RuntimeException
     * @throws SuspendExecution
     * @throws InterruptedException
     */
    public ResultSet<T> queryForUpdate(SpatialQuery<? super T> query, SpatialQuery<? super T> updateQuery, boolean collect)
            throws InterruptedException, SuspendExecution;

    /**
     * Like the untimed queryForUpdate, with the same rule that both queries must cover the same
     * elements, but throws TimeoutException if the result is not ready within the timeout.
     */
    public ResultSet<T> queryForUpdate(SpatialQuery<? super T> query, SpatialQuery<? super T> updateQuery, boolean collect,
            long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution;

    /**
     * Runs a query and gets a writable token for each element in the result set.
     *
     * @param query the readQuery for the RESULT set
     * @return the result set
     * @throws RuntimeException
     * @throws SuspendExecution
     * @throws InterruptedException
     */
    ResultSet<T> transaction(BoundedSpatialQuery<? super T> query) throws InterruptedException, SuspendExecution;

    /**
     * Like transaction(query), but throws TimeoutException if the result is not ready within the
     * timeout.
     */
    ResultSet<T> transaction(BoundedSpatialQuery<? super T> query, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution;

    /**
     * Runs an Arbitrary transaction
     *
     * @return A {@link StoreUpdater1} for the transaction
     * @throws RuntimeException
     * @throws SuspendExecution
     * @throws InterruptedException
     */
    StoreUpdater1<T> transaction() throws InterruptedException, SuspendExecution;

    /**
     * Like transaction(), but throws TimeoutException if the updater is not obtained within the
     * timeout.
     */
    StoreUpdater1<T> transaction(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution;

    /**
     * Runs a query
     *
     * @param query
     * @param visitor
     * @return A {@link Sync} object that will signal the end of the operation
     * @throws SuspendExecution
     */
    Sync query(SpatialQuery<? super T> query, SpatialVisitor<? super T> visitor) throws SuspendExecution;

    /**
     * Same as {@link #queryForUpdate(co.paralleluniverse.spacebase.SpatialQuery, boolean, co.paralleluniverse.spacebase.SpatialModifyingVisitor) }
     * with {@code collect}={@code false}. {@link SpatialModifyingVisitor#done() done} will be invoked after
     * traversal is complete.
     *
     * @param query the query for the RESULT set
     * @param visitor
     * @return A {@link Sync} object that will signal the end of the operation
     * @throws SuspendExecution
     */
    Sync queryForUpdate(SpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) throws SuspendExecution;

    /**
     * Runs a query and allows modification of elements in the result set.
     * <p/>
     * Once the transaction is complete, {@link SpatialModifyingVisitor#done() done} will be invoked.
     *
     * @param query the query for the RESULT set
     * @param collect If true then this operation will also return the result in a collection
     * @param visitor
     * @return A {@link Sync} object that will signal the end of the operation
     * @throws SuspendExecution
     */
    Sync queryForUpdate(SpatialQuery<? super T> query, boolean collect, SpatialModifyingVisitor<? super T> visitor) throws SuspendExecution;

    /**
     * Runs a query and gets a writable token for each element in the result set.
     * Once the transaction is complete, {@link SpatialModifyingVisitor#done() done} will be invoked.
     *
     * @param query the readQuery for the RESULT set
     * @param visitor
     * @return A {@link Sync} object that will signal the end of the operation
     * @throws RuntimeException
     * @throws SuspendExecution
     */
    Sync transaction(BoundedSpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) throws SuspendExecution;

    /**
     * Traverses a joined pair of trees.
     *
     * @param joinQuery
     * @param visitor
     * @return
     * @throws SuspendExecution
     */
    Sync join(SpatialJoinQuery<? super T, ? super T> joinQuery, SpatialJoinVisitor<? super T, ? super T> visitor) throws SuspendExecution;

    /**
     * Traverses a joined pair of trees and limits the traversal by other trees.
     *
     * @param noSubtreeQuery
     * @param joinQuery
     * @param visitor
     * @return
     * @throws SuspendExecution
     */
    Sync join(SpatialQuery<Object> noSubtreeQuery, SpatialJoinQuery<? super T, ? super T> joinQuery, SpatialJoinVisitor<? super T, ? super T> visitor) throws SuspendExecution;

    /**
     * Traverses two joined trees.
     *
     * @param joinQuery
     * @param visitor
     * @return
     * @throws SuspendExecution
     */
    <T2> Sync join(SpaceBase<T2> other, SpatialJoinQuery<? super T, ? super T2> joinQuery, SpatialJoinVisitor<? super T, ? super T2> visitor) throws SuspendExecution;

    /**
     * Traverses two joined trees and limits the traversal by other trees.
     *
     * @param noSubtreeQuery
     * @param joinQuery
     * @param visitor
     * @return
     * @throws SuspendExecution
     */
    <T2> Sync join(SpaceBase<T2> other, SpatialQuery<Object> noSubtreeQuery, SpatialJoinQuery<? super T, ? super T2> joinQuery, SpatialJoinVisitor<? super T, ? super T2> visitor) throws SuspendExecution;

    /**
     * Creates a new collection.
     *
     * @return a new collection
     */
    public Collection<Object> createCollection();
}
