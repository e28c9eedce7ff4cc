package co.paralleluniverse.db.tree;

// Wraps an unexpected exception of the tree's own code
public class InternalException extends RuntimeException {
    public InternalException(Throwable cause) {
        super(cause);
    }
}
