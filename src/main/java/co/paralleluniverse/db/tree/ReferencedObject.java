/*
 * Base for objects that carry a reference of type R and a dirty flag that callers can clear.
 */
package co.paralleluniverse.db.tree;

abstract class ReferencedObject<R> {
    public abstract void setRef(R ref);

    public abstract R getRef();

    public abstract boolean isDirty();

    public abstract void clearDirty();
}
