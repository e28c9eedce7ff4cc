package co.paralleluniverse.spacebase;

/**
 * The names of the tree's settings, as the builder reports them.
 */
enum TreeParams {
    DIMENSIONS, M, m, p, COMPRESSED, DOUBLE, VOLUME_THRESHOLD_FOR_DEMOTE, VOLUME_THRESHOLD_FOR_PROMOTE
}
