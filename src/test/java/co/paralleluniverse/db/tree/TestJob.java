package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.util.Exceptions;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A job with no scheduler, for the tests of syncers (making a scheduler would load the builder,
 * and with it the licence check): it joins without the in-transaction check and rethrows its
 * exception after the wait, as a ConcurrentScheduler job does.
 */
public class TestJob extends Scheduler.Job<Object> {
    public volatile Throwable exception;
    public final AtomicInteger postJoins = new AtomicInteger();

    public TestJob(Syncer syncer) {
        super(syncer);
    }

    @Override
    public void preJoin() {
    }

    @Override
    public void postJoin() {
        postJoins.incrementAndGet();
        if (exception != null)
            Exceptions.rethrow(exception);
    }

    @Override
    public Scheduler<Object> getScheduler() {
        return null;
    }

    @Override
    public DbStore<Object, ?> getStore() {
        return null;
    }

    @Override
    public State getState() {
        return null;
    }

    @Override
    public void run() {
    }

    @Override
    public <T> void descendAgain(LockMode lockMode, boolean keepTransactionOpen, Scheduler.Operation<Object, T> op) {
    }

    @Override
    public boolean isDone() {
        return false;
    }

    /**
     * Runs r on a new thread after 50 ms.
     */
    public static Thread later(final Runnable r) {
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                r.run();
            }
        });
        t.start();
        return t;
    }
}
