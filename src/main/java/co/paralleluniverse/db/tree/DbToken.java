/*
 * Extends Sync with no members; DbToken1 adds access to the data reference.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.db.api.Sync;

public interface DbToken extends Sync {
}
