// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.strands;

import co.paralleluniverse.fibers.SuspendExecution;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

/**
 * A waiter registers, checks its condition, and awaits while the condition is false; signalAll
 * wakes every registered waiter. A signal that comes between the check and the await is not lost:
 * it leaves the waiter's park permit set, so the await returns at once. An await may also return
 * without a signal, so waiters check their condition in a loop.
 */
public class SimpleConditionSynchronizer {
    private final Object owner;
    private final Queue<Thread> waiters = new ConcurrentLinkedQueue<>();

    public SimpleConditionSynchronizer(Object owner) {
        this.owner = owner;
    }

    public Object register() {
        final Thread current = Thread.currentThread();
        waiters.add(current);
        return current;
    }

    public void unregister(Object token) {
        waiters.remove(token);
    }

    public void await(int iteration) throws InterruptedException, SuspendExecution {
        LockSupport.park(owner);
        if (Thread.interrupted())
            throw new InterruptedException();
    }

    public void awaitNanos(int iteration, long nanos) throws InterruptedException, SuspendExecution {
        LockSupport.parkNanos(owner, nanos);
        if (Thread.interrupted())
            throw new InterruptedException();
    }

    public void signalAll() {
        for (Thread waiter : waiters)
            LockSupport.unpark(waiter);
    }
}
