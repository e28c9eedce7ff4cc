/*
 * Callback interface whose single failed method is handed a Throwable to report.
 */
package co.paralleluniverse.db.tree;

public interface FailureListener {
    void failed(Throwable t);
}
