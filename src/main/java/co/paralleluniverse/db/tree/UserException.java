package co.paralleluniverse.db.tree;

// Used to encapsulate user exceptions (in callbacks) thrown in scheduler threads
public class UserException extends RuntimeException {
    /**
     * Keeps the thrown value as the cause so it can be unwrapped later.
     */
    public UserException(Throwable cause) {
        super(cause);
    }
}
