/*
 * Finishes a spatial query whose matches may be updated. The superclass gathers matching
 * descriptors, and done() wraps each one in an ElementUpdater and hands the set to the user's
 * visitor. It then schedules the collected operations as a new descent of the tree. In
 * serializable mode the job descends again under an X lock with a Composite, even when no
 * operations were gathered; otherwise any operations descend under a P lock. Failures are passed
 * on to an optional listener.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.FailureListener;
import co.paralleluniverse.db.tree.InternalException;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.UserException;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

class QueryForUpdateVisit extends SpatialVisit {
    final SpatialSetVisitor visitor;
    final boolean serializable;
    final SpatialQuery query;
    final FailureListener failureListener;
    final RTree tree;

    /**
     * queryForRead drives the matching in the superclass; queryForUpdate reaches the updaters only
     * when serializable is true.
     */
    QueryForUpdateVisit(RTree tree, SpatialQuery queryForRead, byte mode, boolean collect, SpatialSetVisitor visitor, boolean serializable, SpatialQuery queryForUpdate, FailureListener failureListener) {
        super(queryForRead, mode, true, collect);
        this.tree = tree;
        this.visitor = visitor;
        this.serializable = serializable;
        // The field takes queryForUpdate, not the query passed to the superclass.
        this.query = queryForUpdate;
        this.failureListener = failureListener;
    }

    @Override
    public void done(final Scheduler.Task task) {
        task.record(1, "RTree", "queryForUpdate.Visitor.done", "calling visitor %s", visitor);
        final Collection<Object> res = (Collection<Object>) getResult(task);
        final int size = res.size();
        tree.getPerfMonitor().addQueryResults(size);
        final Collection<Scheduler.Operation> ops = new ArrayList<>();
        // Copying the lazy Guava view into an ArrayList runs the function once per result, right
        // now, instead of each time the view is read.
        final Set<ElementUpdater> resultSet = RTree.collectionAsUnmodifiableSet(new ArrayList<ElementUpdater>(Collections2.transform(res, new Function<Object, ElementUpdater>() {
            @Override
            public ElementUpdater apply(Object d) {
                final RData data = (RData) task.getDataFromDescriptor(d);
                final Object parentRef = task.getParentFromDescriptor(d);
                // the parent reference is only passed along in MODE_FOR_UPDATE
                return RTree.updater(task, tree, ops, data, mode == MODE_FOR_UPDATE ? parentRef : null, serializable ? query : null);
            }
        })));
        try {
            try {
                visitor.visit(Collections.EMPTY_SET, resultSet);
            } catch (InternalException t) {
                throw t;
            } catch (Throwable t) {
                throw new UserException(t);
            } finally {
                // Updater access is ended even if the visitor throws, and always before any
                // operation is scheduled.
                RTree.accessDoneUpdaters(resultSet);
            }
            if (serializable)
                task.getJob().descendAgain(LockMode.X, false, new Composite(serializable, tree.getDimensions(), ops));
            else if (!ops.isEmpty()) {
                // A single operation is descended directly, with no Composite around it.
                tree.descend(LockMode.P, ops.size() == 1 ? ops.iterator().next() : new Composite(serializable, tree.getDimensions(), ops));
            }
        } finally {
            // The superclass completion runs even when the visitor or scheduling throws.
            super.done(task);
        }
    }

    @Override
    public void doneExceptionally(Scheduler.Task task, Throwable t) {
        super.doneExceptionally(task, t);
        // The listener is notified only after the superclass has handled the failure, and a null
        // throwable is skipped.
        if (failureListener != null && t != null)
            failureListener.failed(t);
    }
}
