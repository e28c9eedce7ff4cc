package co.paralleluniverse.db.tree;

/**
 * References must be set up if stored in the index
 */
public abstract class AbstractReferencedObject<R> extends ReferencedObject<R> {
	//TODO: NB: thread-safety ?
	private R ref;
	
    private boolean dirty;

    /**
     * Sets the reference of this entry.
     * @param ref the reference set
     */
    @Override
    public void setRef(R ref) {
        this.ref = ref;
    }
    
    @Override
    public R getRef() {
        return ref;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    /**
     * An entry whose reference is null counts as deleted.
     */
    public boolean isDeleted() {
        return getRef() == null;
    }

    public StackTraceElement[] getTrace() {
        return null;
    }

    protected void setDirty() {
        this.dirty = true;
    }

    @Override
    public void clearDirty() {
        this.dirty = false;
    }

	 @Override
	    public boolean equals(Object obj) {
	        if (obj == null)
	            return false;
	        if (obj == this)
	            return true;
	        // A self-referencing entry compares by identity. ref.equals(other.ref) would call this
	        // same method again.
	        if (ref == this) // getRef() return this reference
	            return this == obj; // self-referencing entries use reference equality
	        if (!(obj instanceof AbstractReferencedObject))
	            return false;
	        final AbstractReferencedObject<R> other = (AbstractReferencedObject<R>) obj;
	        // Entries are equal when their refs are equal or both null.
	        if (ref != other.ref && (ref == null || !ref.equals(other.ref)))
	            return false;
	        return true;
	    }

	    @Override
	    public int hashCode() {
	        if (ref == null)
	            return 0;
	        // Matches equals: a self-referencing entry hashes by identity, because ref.hashCode()
	        // would re-enter this method.
	        if (ref == this)
	            return System.identityHashCode(this); 
	        return ref.hashCode();
	    }

}
