// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.common.util;

/**
 * Bit i is {@code 1 << i}. As with Java's shifts, the index is taken modulo the width of the
 * value: 32 for an int, 8 for a byte.
 */
public final class Bits {
    public static boolean getBit(int value, int index) {
        return (value & (1 << index)) != 0;
    }

    public static int setBit(int value, int index, boolean on) {
        return on ? value | (1 << index) : value & ~(1 << index);
    }

    public static boolean getBit(byte value, int index) {
        return getBit((int) value, index & 7);
    }

    public static byte setBit(byte value, int index, boolean on) {
        return (byte) setBit((int) value, index & 7, on);
    }

    private Bits() {
    }
}
