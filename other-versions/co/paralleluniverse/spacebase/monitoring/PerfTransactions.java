/*
 * Exposes transaction and query counts as a JMX MBean under the "performance" and "transactions"
 * names, reading every value from the PerfMXBean passed at construction. Each getter calls
 * getPerfInfo() afresh and returns one field of the result, so the bean keeps no counts of its
 * own, and two attributes read one after the other may come from different PerfInfo objects.
 */
package co.paralleluniverse.spacebase.monitoring;

/**
 * MBean for sending performance data related to transactions. <br><br>
 * Available attributes: <br>
 * 1. getTransactions <br>
 * 2. getDeletes <br>
 * 3. getInserts <br>
 * 4. getUpdates <br>
 * 5. getJoins <br>
 * 6. getQueries <br>
 * 7. getQueriesWithVolume <br>
 * 8. getQueriesWithoutVolume <br>
 * 9. getAvgQueryResults <br>
 * 10. getAvgQueryVolume
 */
public class PerfTransactions extends SBMBean implements PerfTransactionsMXBean {

    private final PerfMXBean perfMonitor;

    /**
     * Registration comes last so perfMonitor is already assigned when the bean becomes reachable;
     * run earlier, a read arriving in between would find the field null.
     */
    public PerfTransactions(String name, PerfMXBean perfMonitor) {
	super(name, "performance", "transactions");
	this.perfMonitor = perfMonitor;
	registerMBean();
    }

    @Override
    public float getAvgQueryResults() {
	return perfMonitor.getPerfInfo().getAvgQueryResults();
    }

    @Override
    public float getAvgQueryVolume() {
	return perfMonitor.getPerfInfo().getAvgQueryVolume();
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
    public int getQueriesWithVolume() {
	return perfMonitor.getPerfInfo().getQueriesWithVolume();
    }

    @Override
    public int getQueriesWithoutVolume() {
	return perfMonitor.getPerfInfo().getQueriesWithoutVolume();
    }

    @Override
    public int getTransactions() {
	return perfMonitor.getPerfInfo().getTransactions();
    }

    @Override
    public int getUpdates() {
	return perfMonitor.getPerfInfo().getUpdates();
    }
}
