/*
 * A final checked exception that declares no members of its own.
 */
package co.paralleluniverse.db.tree;

public final class IKnowWhatImDoing extends Exception {
}
