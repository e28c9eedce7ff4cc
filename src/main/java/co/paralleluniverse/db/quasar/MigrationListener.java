package co.paralleluniverse.db.quasar;

import co.paralleluniverse.db.tree.DbToken;
import co.paralleluniverse.fibers.SuspendExecution;

/**
 * Listens for transactions (fork/join operations) on specific elements that begin to migrate.
 */
public interface MigrationListener {
    /**
     * Called when a transaction on {@code token} begins to migrate.
     */
    void elementMigrated(DbToken token) throws SuspendExecution;
}
