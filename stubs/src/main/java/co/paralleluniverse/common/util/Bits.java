// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.common.util;

/**
 * Bit i is {@code 1 << i}; a byte holds bits 0 to 7.
 */
public final class Bits {
    public static boolean getBit(int value, int index) {
        return (value & (1 << index)) != 0;
    }

    public static int setBit(int value, int index, boolean on) {
        return on ? value | (1 << index) : value & ~(1 << index);
    }

    public static boolean getBit(byte value, int index) {
        return getBit(value & 0xff, index);
    }

    public static byte setBit(byte value, int index, boolean on) {
        return (byte) setBit(value & 0xff, index, on);
    }

    private Bits() {
    }
}
