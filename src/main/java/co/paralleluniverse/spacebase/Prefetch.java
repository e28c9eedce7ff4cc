/*
 * Holds two int constants; the private constructor prevents instances.
 */
package co.paralleluniverse.spacebase;

class Prefetch {
    public static final int CACHE_LINE_SIZE = 128;

    public static final int OUTSTANDING_LINES = 2;

    private Prefetch() {
    }
}
