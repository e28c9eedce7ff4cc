// Stand-in for the maker's library class (not available here): fibers are plain threads here, so it is never thrown.
package co.paralleluniverse.fibers;

/**
 * Declared by methods that may suspend a fiber.
 */
public class SuspendExecution extends Exception {
}
