// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.concurrent.locks;

/**
 * A ReadWriteLock for many concurrent readers: readers are counted in one of several stripes,
 * picked by owner, so they seldom write the same counter.
 */
public class WideReadWriteLock extends ReadWriteLock {
    // a power of two, at least the processor count, at most 8 (each stripe takes a cache line)
    private static final int STRIPES = Math.min(8, Integer.highestOneBit(Runtime.getRuntime().availableProcessors() * 2 - 1));

    public WideReadWriteLock() {
        super(STRIPES);
    }
}
