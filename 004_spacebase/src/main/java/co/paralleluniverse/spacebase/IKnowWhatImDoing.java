package co.paralleluniverse.spacebase;

/**
 * Checked exception with no members, so callers must catch or declare it.
 */
public final class IKnowWhatImDoing extends Exception {
}
