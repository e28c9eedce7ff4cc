package co.paralleluniverse.db.api;

/**
 * An element whose value is handed out per access; a value that is a {@link Ref} is closed when the
 * access is done.
 */
public interface Transactional<T> {
    T getForRead();

    T getForWrite();

    interface Ref {
        void close();
    }
}
