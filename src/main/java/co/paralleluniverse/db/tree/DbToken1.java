/*
 * DbStore.getDataRef casts tokens to this type to read their data reference.
 */
package co.paralleluniverse.db.tree;

public abstract class DbToken1<R, T> implements DbToken {
    protected abstract R getDataRef();
}
