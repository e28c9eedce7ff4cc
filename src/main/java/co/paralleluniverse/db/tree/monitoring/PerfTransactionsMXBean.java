/*
 * Management interface for the transaction and query attributes that PerfTransactions forwards
 * from PerfMXBean.
 */
package co.paralleluniverse.db.tree.monitoring;

import java.util.Map;

public interface PerfTransactionsMXBean {
    int getTransactions();

    int getDeletes();

    int getInserts();

    int getUpdates();

    int getJoins();

    int getQueries();

    float getAvgQueryResults();

    Map<String, Map<String, Integer>> getQueryProfile();

}
