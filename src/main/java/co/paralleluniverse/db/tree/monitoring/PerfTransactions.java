/*
 * Publishes the transaction and query statistics as their own management bean, forwarding each
 * read to a PerfMXBean. The counts and averages call getPerfInfo() again on every access instead
 * of caching a value. The query profile comes straight from the monitor rather than from PerfInfo.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.common.monitoring.SimpleMBean;

import java.util.Map;

public class PerfTransactions extends SimpleMBean implements PerfTransactionsMXBean {
    private final PerfMXBean perfMonitor;

    public PerfTransactions(String product, String name, PerfMXBean perfMonitor) {
        super(product, name, "performance", "transactions");
        this.perfMonitor = perfMonitor;
        // Called only after perfMonitor is assigned, so any getter reached during or after
        // registration finds its delegate set.
        registerMBean();
    }

    @Override
    public float getAvgQueryResults() {
        return perfMonitor.getPerfInfo().getAvgQueryResults();
    }

    @Override
    public int getDeletes() {
        return perfMonitor.getPerfInfo().getDeletes();
    }

    @Override
    public int getInserts() {
        return perfMonitor.getPerfInfo().getInserts();
    }

    @Override
    public int getJoins() {
        return perfMonitor.getPerfInfo().getJoins();
    }

    @Override
    public int getQueries() {
        return perfMonitor.getPerfInfo().getQueries();
    }

    @Override
    public int getTransactions() {
        return perfMonitor.getPerfInfo().getTransactions();
    }

    @Override
    public int getUpdates() {
        return perfMonitor.getPerfInfo().getUpdates();
    }

    @Override
    public Map<String, Map<String, Integer>> getQueryProfile() {
        return perfMonitor.getQueryProfile();
    }
}
