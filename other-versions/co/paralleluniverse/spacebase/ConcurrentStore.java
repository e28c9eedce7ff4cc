/*
 * An abstract spatial store whose entries are read and changed under locks held on behalf of a
 * transaction, and each thread can carry one current transaction. Subclasses supply locking, lock
 * counters, creating and closing transactions, and the transactional get. The one-argument get and
 * remove throw and point callers to the forms that take a Txn. getInfo reads under a shared lock
 * of the thread's current transaction. readData and isDataAabbEqual instead compare version
 * numbers read before and after the access. getVersion throws here, so those two paths need a
 * subclass that overrides it.
 */
package co.paralleluniverse.spacebase;

public abstract class ConcurrentStore<R, Txn> extends SpatialStore<R> {
	private final PerformanceMonitor monitor;
	/**
	 * The transaction bound to each thread, set and cleared through setCurrentTransaction; getInfo
	 * asserts that it is non-null.
	 */
	private final ThreadLocal<Txn> currentTransaction = new ThreadLocal<Txn>();

	public ConcurrentStore(SpaceBaseBuilder builder) {
		this.monitor = builder != null ? builder.getPerfMonitor() : null;
	}

	public abstract long lock(R ref, LockMode lockMode, Txn txn);

	public abstract long lock(R ref, int version, LockMode lockMode, Txn txn);

	public abstract R lockParentIfNoCollision(final AABoundedRO<R> obj, LockMode lockMode, Txn txn);

	public abstract boolean tryLock(R ref, LockMode lockMode, Txn txn);

	public abstract void unlock(R ref, LockMode lockMode, Txn txn);

	public abstract void downgrade(R ref, Txn txn);

	public abstract Object makeLockCounter(R ref, LockMode lockMode, Txn txn);

	public abstract int addLockCounter(Object lockCounter, R ref, LockMode lockMode, Txn txn, int delta);

	public abstract int decLockCounter(Object lockCounter, R ref, LockMode lockMode, Txn txn);

	public int getVersion(R ref, Txn txn) {
		throw new UnsupportedOperationException();
	}

	public int getVersionLocked(R ref, Txn txn) {
		throw new UnsupportedOperationException();
	}

	public abstract boolean amHoldingX(R ref, Txn txn);

	public abstract Txn newTransaction(Object uow);

	public abstract void closeTransaction(Txn txn);

	@Override
	public void remove(R ref) {
		throw new UnsupportedOperationException("Not supported. Use remove(R reference, Txn txn)");
	}

	public void remove(R ref, Txn txn) {
		super.remove(ref);
	}

	@Override
	public AABoundedRO<R> get(R ref) {
		throw new UnsupportedOperationException("Not supported. Use get(R reference, Txn txn)");
	}

	public abstract AABoundedRO<R> get(R ref, Txn txn);

	///////////////////////////////////////////////////////////////

	void setCurrentTransaction(Txn txn) {
		// The XOR lets a transaction be set only when the slot is empty, and cleared only when it
		// is filled, so two sets or two clears in a row trip the assertion when assertions are on.
		assert (txn == null) ^ (currentTransaction.get() == null);
		this.currentTransaction.set(txn);
	}

	Txn getCurrentTransaction() {
		return currentTransaction.get();
	}

	@Override
	public DataInfo getInfo(R dataRef) {
		final Txn txn = getCurrentTransaction();
		assert txn != null;
		// The shared lock covers both get and dataToDataInfo, and the finally releases it even if
		// either throws.
		lock(dataRef, LockMode.S, txn);
		try {
			return dataToDataInfo(get(dataRef, txn));
		} finally {
			unlock(dataRef, LockMode.S, txn);
		}
	}

	@Override
	public void readData(R dataRef, DataVisitor visitor) {
		// Uses a fresh transaction rather than the thread's current one, and closes it in the
		// finally block on every exit, including a rethrown exception.
		final Txn txn = newTransaction(null);
		try {
			// retry until the data is read without a concurrent version change
			for (;;) {
				long version;
				// A negative version skips the read, and the loop asks again until a version of
				// zero or more comes back.
				if ((version = getVersion(dataRef, txn)) >= 0) {
					// An exception from get or the visitor is taken as a concurrent change and the
					// read is retried, so the visitor may run several times for one call; with the
					// version unchanged it is the read's own failure, and is thrown.
					try {
						visitor.visit((Data) get(dataRef, txn));
						if (getVersion(dataRef, txn) == version)
							return;
					} catch (final Exception e) {
						if (getVersion(dataRef, txn) == version)
							throw e;
					}
				}
			}
		} finally {
			closeTransaction(txn);
		}
	}
	
	/**
	 * Returns the version seen when the stored box equals aabb, or -1 when the entry is deleted,
	 * the box differs, or the version moved during the check. Example: version 7 read, boxes
	 * equal, still 7 afterwards, so it returns 7; if the second read gives 8, it returns -1.
	 */
	public int isDataAabbEqual(R dataRef, AABB aabb, Txn txn) {
		final int version = getVersion(dataRef, txn);
		final AABoundedRO<R> data = get(dataRef, txn);
		if (data.isDeleted())
			return -1;
		if (!aabb.equals(data.getAABB()))
			return -1;
		if (version != getVersion(dataRef, txn))
			return -1;
		return version;
	}

	/**
	 * Defaults that a subclass may override: siblings must be locked, and optimistic locking is
	 * not offered.
	 */
	public boolean needToLockSiblings() {
		return true;
	}

	public boolean optimisticLockingPossible() {
		return false;
	}
}
