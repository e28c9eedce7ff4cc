// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.concurrent.forkjoin;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The contract of the JDK's CountedCompleter, over a BlockableForkJoinTask (subclasses override
 * exec(), which CountedCompleter makes final). compute() does not complete the task: tryComplete()
 * does once the pending count is zero, calling onCompletion and going on to the completer given
 * in the constructor; the task with no completer is then completed, so get() returns. If compute()
 * throws, onExceptionalCompletion is called on this task and, while it returns true, on each
 * completer up the chain, which is completed exceptionally.
 */
public abstract class BlockableCountedCompleter<T> extends BlockableForkJoinTask<T> {
    private final BlockableCountedCompleter<?> completer;
    private final AtomicInteger pending = new AtomicInteger();

    protected BlockableCountedCompleter() {
        this(null);
    }

    protected BlockableCountedCompleter(BlockableCountedCompleter<?> completer) {
        this.completer = completer;
    }

    public void setPendingCount(int count) {
        pending.set(count);
    }

    public void tryComplete() {
        BlockableCountedCompleter<?> a = this;
        BlockableCountedCompleter<?> s = this;
        for (;;) {
            final int c = a.pending.get();
            if (c == 0) {
                a.onCompletion(s);
                if ((a = (s = a).completer) == null) {
                    s.quietlyComplete();
                    return;
                }
            } else if (a.pending.compareAndSet(c, c - 1))
                return;
        }
    }

    /**
     * Called when the pending count is zero in tryComplete; caller is the task whose tryComplete
     * (or whose child's completion) brought it here.
     */
    public void onCompletion(BlockableCountedCompleter<?> caller) {
    }

    /**
     * Returns whether the exception goes on to this task's completer.
     */
    public boolean onExceptionalCompletion(Throwable ex, BlockableCountedCompleter<?> caller) {
        return true;
    }

    @Override
    boolean runTask() {
        try {
            compute();
        } catch (Throwable ex) {
            BlockableCountedCompleter<?> a = this;
            BlockableCountedCompleter<?> s = this;
            while (a.onExceptionalCompletion(ex, s) && (a = (s = a).completer) != null && !a.isDone())
                a.completeExceptionally(ex);
            throw ex;
        }
        return false;
    }
}
