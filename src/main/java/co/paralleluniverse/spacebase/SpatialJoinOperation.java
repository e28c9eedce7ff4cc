package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.db.tree.Scheduler;

/**
 * A join of two R-trees: the scheduler's pair of data elements reaches the RData form.
 */
abstract class SpatialJoinOperation<R, T, R2, T2> extends Scheduler.JoinOperation<R, T, R2, T2> implements AABounded {
    @Override
    public final void run(Scheduler.Task<R> task, Data<R, T> data1, Data<R2, T2> data2) {
        run(task, (RData<R, T>) data1, (RData<R2, T2>) data2);
    }

    public void run(Scheduler.Task<R> task, RData<R, T> data1, RData<R2, T2> data2) {
    }
}
