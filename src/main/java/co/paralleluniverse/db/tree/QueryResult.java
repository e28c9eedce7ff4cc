package co.paralleluniverse.db.tree;

/**
 * A query's answer for a container: no descendant matches, some may, or all do.
 */
public enum QueryResult {
    NONE, SOME, ALL;

    /**
     * Whether any descendant may match, so the container must be visited.
     */
    public boolean any() {
        return this != NONE;
    }

    /**
     * Whether every descendant matches, so none needs testing.
     */
    public boolean all() {
        return this == ALL;
    }
}
