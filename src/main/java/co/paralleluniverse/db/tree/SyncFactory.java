package co.paralleluniverse.db.tree;

/**
 * Makes the syncer of each new job.
 */
public interface SyncFactory<S extends Syncer> {
    S createSync();
}
