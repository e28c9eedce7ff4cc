/*
 * Marker type that places spatial tokens under DbToken, adding no members.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.DbToken;

public interface SpatialToken extends DbToken {
}
