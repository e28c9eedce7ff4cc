package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.api.Sync;
import co.paralleluniverse.db.api.Transactional;
import co.paralleluniverse.db.tree.DBase;
import co.paralleluniverse.db.tree.ElementVisitor;

import java.util.Collection;

/**
 * Public API for a SpaceBase instance
 * 
 * 
 */
public interface SpaceBase<T> extends DBase<T> {

	/**
	 * @return the name of the {@code SpaceBase} instance
	 */
	@Override
	public String getName();

	/**
	 * The setting applies to the calling thread only, as the name states.
	 */
	@Override
	public void setCurrentThreadAsynchronous(boolean asynchronous);

	/**
	 * Reports the setting made by setCurrentThreadAsynchronous for the calling thread.
	 */
	@Override
	public boolean isCurrentThreadAsynchronous();

	/**
	 * Declared to throw InterruptedException, so callers must handle interruption while waiting
	 * for pending operations.
	 */
	@Override
	public void joinAllPendingOperations() throws InterruptedException;

	/** @return the number of elements */
	public int size();

	/**
	 * @return whether this {@code SpaceBase} contains the element mapped by the {@code SpatialToken}
	 */
	public boolean contains(SpatialToken token);

	/**
	 * Gets {@code ElementAndBounds} mapped by {@code SpatialToken}
	 * 
	 * @param token The {@code SpatialToken} whose mapped {@code Element} or {@code AABB} are to be returned
	 * @return {@code ElementAndBounds<E>}
	 */
	@Deprecated
	public ElementAndBounds<T> getElement(SpatialToken token);

	/**
	 * Gets the bounds of the element mapped by the given token.
	 * 
	 * @param token The {@link SpatialToken}.
	 * @return The bounds.
	 */
	public AABB getBounds(SpatialToken token);

	/**
	 * Read the element mapped by a given token.
	 * 
	 * @param token
	 * @param visitor A visitor called with the element.
	 */
	public void readElement(SpatialToken token, ElementVisitor<T> visitor);

	/**
	 * Write the element mapped by a given token.
	 * 
	 * @param token
	 * @param visitor A visitor called with the element.
	 */
	public void writeElement(SpatialToken token, ElementVisitor<T> visitor);

	/**
	 * Inserts an element with the given bounds.
	 * 
	 * @param t The Spatial object to be inserted.
	 * @param aabb The spatial bounds of the object.
	 * @return The spatial token for the insert object.
	 */
	public SpatialToken insert(T t, AABB aabb);

	/**
	 * Insert a lazy-initialized element.
	 * 
	 * @param gen A {@code Transactional} that will initialize the object.
	 * @param aabb The spatial bounds of the object.
	 * @return The spatial token for the insert object.
	 */
	public SpatialToken insert(Transactional<? extends T> gen, AABB aabb);

	/**
	 * Updates the spatial bounds of an object designated by the {@code SpatialToken}.
	 * 
	 * @param token The {@code SpatialToken} object.
	 * @param aabb The new spatial bounds of the object.
	 * @return the operation's completion's status
	 */
	public Sync update(SpatialToken token, AABB aabb);

	/**
	 * Modifies an object designated by the {@code SpatialToken}.
	 * 
	 * @param token The {@code SpatialToken} object.
	 * @param visitor The modifying visitor that modifies the object.
	 * @return the operation's completion's status
	 */
	public Sync update(SpatialToken token, SpatialModifyingVisitor<T> visitor);

	/**
	 * Deletes an object designated by the {@code SpatialToken}
	 * 
	 * @param token The {@code SpatialToken} object.
	 * @return the operation's completion's status
	 */
	public Sync delete(SpatialToken token);

	/**
	 * Finds an object with the given bounds and returns its {@code SpatialToken}.
	 * 
	 * @param object Searched sample
	 * @param aabb AABB of the searched object
	 * @return the {@code SpatialToken} of the found object
	 */
	public SpatialToken find(T object, AABB aabb);

	/**
	 * Executes a query.
	 * 
	 * @param query The spatial query.
	 * @param visitor The visitor that is called for every object that matches the query.
	 * @return the operation's completion's status
	 */
	public Sync query(SpatialQuery<? super T> query, SpatialVisitor<? super T> visitor);

	/**
	 * Executes a query.
	 * 
	 * @param query The spatial query.
	 * @param visitor The set visitor for the objects that match the query.
	 * @return the operation's completion's status
	 */

	public Sync query(SpatialQuery<? super T> query, SpatialSetVisitor<? super T> visitor);

	/**
	 * Convenience method for transaction with query
	 * 
	 * @param query
	 * @param claim
	 * @param visitor
	 * @return the operation's completion's status
	 */
	public Sync queryForUpdate(SpatialQuery<? super T> query, boolean claim, SpatialModifyingVisitor<? super T> visitor);

	/**
	 * Convenience method for transaction with query
	 * 
	 * @param query
	 * @param visitor
	 * @return the operation's completion's status
	 */
	public Sync queryForUpdate(SpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor);

	/**
	 * Convenience method for transaction with query
	 * 
	 * @param query
	 * @param queryHint
	 * @param claim
	 * @param visitor
	 * @return the operation's completion's status
	 */
	public Sync queryForUpdate(SpatialQuery<? super T> query, SpatialQuery<? super T> queryHint, boolean claim, SpatialSetVisitor<? super T> visitor);

	/**
	 * Opens an atomic transaction.
	 * 
	 * @param t A {@link SpatialTransaction} that specifies the operations to do.
	 * @return the operation's completion's status
	 */
	public Sync transaction(SpatialTransaction<? super T> t);

	/**
	 * Perform a node-level transaction which updates objects while running.
	 * 
	 * @param query The spatial query.
	 * @param modifyingVisitorWithVisitor
	 *        The visitor that is called for each object that matches the query and may modify it.
	 * @return the operation's completion's status.
	 */
	public Sync transaction(BoundedSpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> modifyingVisitorWithVisitor);

	/**
	 * Perform a node-level transaction to get a lock on a set of objects, and then modify them.
	 * 
	 * @param query The spatial query.
	 * @param modifyingVisitorWithLocking
	 *        The set visitor for the objects that match the query.
	 * @return the operation's completion's status.
	 */
	public Sync transaction(BoundedSpatialQuery<? super T> query, SpatialSetVisitor<? super T> modifyingVisitorWithLocking);

	/**
	 * Runs a spatial join of this instance with itself. Every matching pair of objects is passed to the visitor.
	 * 
	 * @param joinQuery
	 * @param visitor The visitor that will be called every time a matching pair of objects is found.
	 * @return The operation's status.
	 */
	public Sync join(SpatialJoinQuery<? super T, ? super T> joinQuery, SpatialJoinVisitor<? super T, ? super T> visitor);

	/**
	 * Runs a spatial join of this instance with itself, restricted to the given range query. Every matching pair of
	 * objects is passed to the visitor.
	 * 
	 * @param rangeQuery
	 * @param joinQuery
	 * @param visitor The visitor that will be called every time a matching pair of objects is found.
	 * @return The operation's status.
	 */
	public Sync join(SpatialQuery<Object> rangeQuery, SpatialJoinQuery<? super T, ? super T> joinQuery,
			SpatialJoinVisitor<? super T, ? super T> visitor);

	/**
	 * Runs a spatial join with another {@code SpaceBase}. Every matching pair of objects is passed to the visitor.
	 * 
	 * @param otherBase
	 * @param joinQuery
	 * @param visitor The visitor that will be called every time a matching pair of objects is found.
	 * @return The operation's status.
	 */
	public <T2> Sync join(SpaceBase<T2> otherBase, SpatialJoinQuery<? super T, ? super T2> joinQuery,
			SpatialJoinVisitor<? super T, ? super T2> visitor);

	/**
	 * Runs a spatial join with another {@code SpaceBase}, restricted to the given range query. Every matching pair of
	 * objects is passed to the visitor.
	 * 
	 * @param otherBase
	 * @param rangeQuery
	 * @param joinQuery
	 * @param visitor The visitor that will be called every time a matching pair of objects is found.
	 * @return The operation's status.
	 */
	public <T2> Sync join(SpaceBase<T2> otherBase, SpatialQuery<Object> rangeQuery,
			SpatialJoinQuery<? super T, ? super T2> joinQuery, SpatialJoinVisitor<? super T, ? super T2> visitor);

	/**
	 * The returned collection is typed to Object, so callers must cast the elements they read from
	 * it.
	 */
	public Collection<Object> createCollection();
}
