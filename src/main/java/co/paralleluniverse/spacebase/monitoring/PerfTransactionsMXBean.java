package co.paralleluniverse.spacebase.monitoring;

/**
 * All methods are getters, so JMX exposes ten read-only attributes named after them, for example
 * Transactions and QueriesWithVolume. QueriesWithVolume and QueriesWithoutVolume are separate
 * values, and nothing here derives one from the other or from Queries.
 */
public interface PerfTransactionsMXBean {

    /**
     * Total transactions
     *
     * @return number of transactions
     */
    public int getTransactions();

    /**
     * Total deletes
     *
     * @return number of deletes
     */
    public int getDeletes();

    /**
     * Total inserts
     *
     * @return number of inserts
     */
    public int getInserts();

    /**
     * Total updates
     *
     * @return number of updates
     */
    public int getUpdates();

    /**
     * Total joins
     *
     * @return number of joins
     */
    public int getJoins();

    /**
     * Total queries
     *
     * @return number of queries
     */
    public int getQueries();

    /**
     * Total queries with volume (i.e. queries with a return set greater than zero)
     *
     * @return number of queries with volume
     */
    public int getQueriesWithVolume();

    /**
     * Total queries with an empty return set
     *
     * @return number of queries with an empty return set
     */
    public int getQueriesWithoutVolume();

    /**
     * A running SMA for the returned matches set size of queries
     *
     * @return Average returned matches set size of queries
     */
    public float getAvgQueryResults();

    /**
     * A running SMA for the matching set average of queries
     *
     * @return average matching set of queries
     */
    public float getAvgQueryVolume();
}
