package co.paralleluniverse.db.tree;

/**
 * Thrown when adding a value to a data set has exceeded its capacity.
 *
 */
public class CapacityExceededException extends RuntimeException {
    /**
     * Unchecked, so callers that add values need not declare it.
     */
    public CapacityExceededException() {
    }

    public CapacityExceededException(String msg) {
        super(msg);
    }
}
