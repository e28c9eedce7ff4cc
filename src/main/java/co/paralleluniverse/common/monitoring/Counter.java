/*
 * Counts up and down through a LongAdder, so concurrent updates don't contend on one value; get
 * sums its cells on each call.
 */
package co.paralleluniverse.common.monitoring;

import java.util.concurrent.atomic.LongAdder;

public class Counter {
    private final LongAdder la = new LongAdder();

    public void reset() {
        la.reset();
    }

    public void inc() {
        la.increment();
    }

    public void dec() {
        la.decrement();
    }

    public void add(long val) {
        la.add(val);
    }

    public long get() {
        return la.sum();
    }
}
