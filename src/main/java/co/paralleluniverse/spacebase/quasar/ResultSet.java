/*
 * Result of a set query, holding read-only elements and updaters for writable ones, closed through
 * its owning AsyncSpatialSetVisitor. Either set may be null. canRead and canWrite answer access
 * checks from these sets.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.quasar.TXNal;
import co.paralleluniverse.spacebase.ElementUpdater;

import java.util.Set;

public class ResultSet<T> extends TransactionCloseable implements TXNal<T> {
    private final Set<T> resultReadOnly;
    private final Set<ElementUpdater<T>> resultForUpdate;

    ResultSet(Set<T> resultReadOnly, Set<ElementUpdater<T>> resultForUpdate, AsyncSpatialSetVisitor<T> asyncOp) {
        super(asyncOp);
        this.resultReadOnly = resultReadOnly;
        this.resultForUpdate = resultForUpdate;
    }

    public Set<T> getResultReadOnly() {
        return resultReadOnly;
    }

    public Set<ElementUpdater<T>> getResultForUpdate() {
        return resultForUpdate;
    }
    
    @Override
    public boolean canRead(T elem) {
        // An element is readable if it is in the read-only set or is writable.
        if (resultReadOnly != null && resultReadOnly.contains(elem))
            return true;
        return canWrite(elem);
    }

    @Override
    public boolean canWrite(T elem) {
        if (resultForUpdate != null) {
            // Linear scan comparing each updater's element with equals, so the cost grows with the
            // update set; a null set yields false.
            for (ElementUpdater<T> eu : resultForUpdate) {
                if (eu.elem().equals(elem))
                    return true;
            }
        }
        return false;
    }
}
