package co.paralleluniverse.db.tree.monitoring;

import java.beans.ConstructorProperties;

/**
 * A class for storing collected performance data for communication via JMX MBean interfaces. <br><br>
 *
 * Available attributes: <br>
 * 1. getAvgClimbLevels <br>
 * 2. getAvgDescendXBifurcationLevel <br>
 * 3. getAvgDescendBifurcationLevel <br>
 * 4. getAvgQueryResults <br>
 * 6. getClimbAttempts <br>
 * 7. getClimbTimeRatio <br>
 * 8. getCollisions <br>
 * 9. getDeletes <br>
 * 10. getDescendTimeRatio <br>
 * 11. getDescends <br>
 * 12. getInserts <br>
 * 13. getJoins <br>
 * 14. getPropagateTimeRatio <br>
 * 15. getQueries <br>
 * 18. getsCollisions <br>
 * 19. getSuccessfulClimbs <br>
 * 20. getTotalNodeTouches <br>
 * 21. getTotalPropagations <br>
 * 22. getTransactions <br>
 * 23. getUnsuccessfulClimbs <br>
 * 24. getUpdates <br>
 * 25. getWaitTimeRatio <br>
 * 26. getxCollisions <br>
 * 27. getOptimisticLockingNodes <br>
 * 28. getOptimisticLockingRetries <br>
 * 29. getOptimisticLockingTransactions
 *
 */
public final class PerfInfo {

    /**
     * All fields are final and are set once in the constructor, so an instance is a fixed
     * snapshot. It can be passed through JMX and read without locking, and values are stored
     * without range checks.
     */
    private final int collisions;
    private final int xCollisions;
    private final int sCollisions;
    private final float waitTimeRatio;
    private final int optimisticLockingTransactions;
    private final int optimisticLockingRetries;
    private final int optimisticLockingNodes;
    private final int transactions;
    private final int inserts;
    private final int deletes;
    private final int updates;
    private final int queries;
    private final int joins;
    /**
     * Averages and ratios arrive already computed, and this class does no arithmetic, so a zero
     * count never causes a division error here.
     */
    private final float avgQueryResults;
    private final int totalNodeTouches;
    private final int descends;
    private final float avgDescendXBifurcationLevel;
    private final float avgDescendBifurcationLevel;
    private final float descendTimeRatio;
    private final int successfulClimbs;
    private final int unsuccessfulClimbs;
    private final int climbAttempts;
    private final float avgClimbLevels;
    private final float climbTimeRatio;
    private final int queueLength;
    private final int totalPropagations;
    private final float propagateTimeRatio;
    private final int asyncPropagations;
    private final float asyncTimeRatio;

    /**
     * With no setters, the MXBean framework rebuilds a PerfInfo from CompositeData through this
     * annotated constructor. Each name must match a getter's property name, and the names must
     * follow the parameter order exactly. A new field needs a parameter, an entry here and a
     * getter together. Swapping two names of the same type silently puts values into the wrong
     * fields, and a name with no matching item prevents reconstruction.
     */
    @ConstructorProperties({"collisions", "xCollisions", "sCollisions", "waitTimeRatio",
    "optimisticLockingTransactions", "optimisticLockingRetries", "optimisticLockingNodes", "transactions",
    "inserts", "deletes", "updates", "queries", "joins",
    "avgQueryResults", "descends", "avgDescendXBifurcationLevel",
    "avgDescendBifurcationLevel", "descendTimeRatio", "successfulClimbs", "unsuccessfulClimbs", "climbAttempts",
    "avgClimbLevels", "climbTimeRatio", "queueLength", "totalNodeTouches",
    "totalPropagations", "propagateTimeRatio", "asyncPropagations", "asyncTimeRatio"})
    public PerfInfo(int collisions, int xCollisions, int sCollisions, float waitTimeRatio,
            int optimisticLockingTransactions, int optimisticLockingRetries, int optimisticLockingNodes,
            int transactions, int inserts, int deletes, int updates, int queries, int joins,
            float avgQueryResults, int descends,
            float avgDescendXBifurcationLevel, float avgDescendBifurcationLevel, float descendTimeRatio,
            int successfulClimbs, int unsuccessfulClimbs, int climbAttempts, float avgClimbLevels, float climbTimeRatio,
            int queueLength, int totalNodeTouches,
            int totalPropagations, float propagateTimeRatio, int asyncPropagations, float asyncTimeRatio) {
	// Assignment order differs from declaration order; only the pairing of each parameter with its
	// field matters.
	this.collisions = collisions;
	this.xCollisions = xCollisions;
	this.sCollisions = sCollisions;
	this.waitTimeRatio = waitTimeRatio;
	this.transactions = transactions;
	this.optimisticLockingTransactions = optimisticLockingTransactions;
	this.optimisticLockingRetries = optimisticLockingRetries;
	this.optimisticLockingNodes = optimisticLockingNodes;
	this.inserts = inserts;
	this.deletes = deletes;
	this.updates = updates;
	this.queries = queries;
	this.joins = joins;
	this.avgQueryResults = avgQueryResults;
	this.descends = descends;
	this.avgDescendXBifurcationLevel = avgDescendXBifurcationLevel;
	this.avgDescendBifurcationLevel = avgDescendBifurcationLevel;
	this.descendTimeRatio = descendTimeRatio;
	this.successfulClimbs = successfulClimbs;
	this.unsuccessfulClimbs = unsuccessfulClimbs;
	this.climbAttempts = climbAttempts;
	this.avgClimbLevels = avgClimbLevels;
	this.climbTimeRatio = climbTimeRatio;
	this.queueLength = queueLength;
	this.totalNodeTouches = totalNodeTouches;
	this.totalPropagations = totalPropagations;
	this.propagateTimeRatio = propagateTimeRatio;
	this.asyncPropagations = asyncPropagations;
	this.asyncTimeRatio = asyncTimeRatio;
    }

    /**
     * Length of the work queue
     *
     * @return queueLength
     */
    public int getQueueLength() {
	return queueLength;
    }

    /**
     * Total async propagations
     *
     * @return total async propagations
     */
    public int getAsyncPropagations() {
	return asyncPropagations;
    }

    /**
     * Asynchronous propagation time ratio
     *
     * @return asynchronous propagation time ratio
     */
    public float getAsyncTimeRatio() {
	return asyncTimeRatio;
    }

    /**
     *
     * A running SMA for average levels traversed to find a root
     *
     * @return Average levels traversed to find a root
     */
    public float getAvgClimbLevels() {
	return avgClimbLevels;
    }

    /**
     * Running SMA for bifurcation level in all descend operations
     *
     * @return average bifurcation level for descend operations
     */
    public float getAvgDescendBifurcationLevel() {
	return avgDescendBifurcationLevel;
    }

    /**
     * A running SMA for the average level that paths diverged to annotate the tree
     *
     * @return Average level that paths diverged to annotate the tree
     */
    public float getAvgDescendXBifurcationLevel() {
	return avgDescendXBifurcationLevel;
    }

    /**
     *
     * A running SMA for the returned matches set size of queries
     *
     * @return Average returned matches set size of queries
     */
    public float getAvgQueryResults() {
	return avgQueryResults;
    }

    /**
     * Gets a count of all climb operations
     *
     * @return climb attempts number
     */
    public int getClimbAttempts() {
	return climbAttempts;
    }

    /**
     * Climb time / total time a worker is active
     *
     * @return Returns climb time/total time a worker is active ratio
     */
    public float getClimbTimeRatio() {
	return climbTimeRatio;
    }

    /**
     * Gets total number of lock collisions
     *
     * @return number of collisions
     */
    public int getCollisions() {
	return collisions;
    }

    /**
     * Gets total number of deletes
     *
     * @return number of deletes
     */
    public int getDeletes() {
	return deletes;
    }

    /**
     * Descend time / total time a worker is active
     *
     * @return descend time / total time ratio
     */
    public float getDescendTimeRatio() {
	return descendTimeRatio;
    }

    /**
     * Total descends
     *
     * @return number of descends
     */
    public int getDescends() {
	return descends;
    }

    /**
     * Total inserts
     *
     * @return number of inserts
     */
    public int getInserts() {
	return inserts;
    }

    /**
     * Total joins
     *
     * @return number of joins
     */
    public int getJoins() {
	return joins;
    }

    /**
     * Propagation time ratio
     *
     * @return propagateTimeRatio
     */
    public float getPropagateTimeRatio() {
	return propagateTimeRatio;
    }

    /**
     * Total queries
     *
     * @return number of queries
     */
    public int getQueries() {
	return queries;
    }

    /**
     * Total lock collisions for shared locks
     *
     * @return number of lock collisions for shared locks
     */
    public int getsCollisions() {
	// The lowercase s after get makes the JMX item name sCollisions, matching the constructor
	// property. A getter named getSCollisions would yield SCollisions, because a name starting
	// with two capitals is not decapitalized.
	return sCollisions;
    }

    /**
     * Number of successful climb operations
     *
     * @return number of successful climb operations
     */
    public int getSuccessfulClimbs() {
	return successfulClimbs;
    }

    /**
     * Total node touches (reading/validation etc.)
     *
     * @return Returns the total node touches
     */
    public int getTotalNodeTouches() {
	return totalNodeTouches;
    }

    /**
     * Total propagations
     *
     * @return totalPropagations
     */
    public int getTotalPropagations() {
	return totalPropagations;
    }

    /**
     * Total transactions
     *
     * @return number of transactions
     */
    public int getTransactions() {
	return transactions;
    }

    /**
     * Number of unsuccessful climb operations
     *
     * @return number of unsuccessful climb operations
     */
    public int getUnsuccessfulClimbs() {
	return unsuccessfulClimbs;
    }

    /**
     * Total updates
     *
     * @return number of updates
     */
    public int getUpdates() {
	return updates;
    }

    /**
     * Wait time / total time a worker is active
     *
     * @return wait time / total time a worker is active
     */
    public float getWaitTimeRatio() {
	return waitTimeRatio;
    }

    /**
     * Total number of lock collisions for xLock
     *
     * @return number of lock collisions for xLock
     */
    public int getxCollisions() {
	// For the same reason as getsCollisions, the lowercase x gives the item name xCollisions that
	// the constructor property expects.
	return xCollisions;
    }

    /**
     * Total number of optimistically locked nodes
     *
     * @return number of locked nodes
     */
    public int getOptimisticLockingNodes() {
	return optimisticLockingNodes;
    }

    /**
     * Total number of optimistic locking retries
     *
     * @return number of optimistic locking retries
     */
    public int getOptimisticLockingRetries() {
	return optimisticLockingRetries;
    }

    /**
     * Total number of locked transactions
     *
     * @return number of locked transactions
     */
    public int getOptimisticLockingTransactions() {
	return optimisticLockingTransactions;
    }

    /**
     * Produces a single line such as PerfInfo{collisions:3 xCollisions:1 sCollisions:2 ...}, with
     * fields in a different order from the constructor.
     */
    @Override
    public String toString() {
	return "PerfInfo{"
		+ "collisions:" + collisions
		+ " xCollisions:" + xCollisions
		+ " sCollisions:" + sCollisions
		+ " waitTimeRatio:" + waitTimeRatio
		+ " optimisticLockingNodes:" + optimisticLockingNodes
		+ " optimisticLockingRetries:" + optimisticLockingRetries
		+ " optimisticLockingTransactions:" + optimisticLockingTransactions
		+ " transactions:" + transactions + " inserts:" + inserts + " deletes:" + deletes
		+ " updates:" + updates + " queries:" + queries
		+ " joins:" + joins
		+ " avgQueryResults:" + avgQueryResults + " totalNodeTouches:" + totalNodeTouches
		+ " descends:" + descends + " avgDescendXBifurcationLevel:" + avgDescendXBifurcationLevel
		+ " avgDescendBifurcationLevel:" + avgDescendBifurcationLevel + " descendTimeRatio:" + descendTimeRatio
		+ " successfulClimbs:" + successfulClimbs + " unsuccessfulClimbs:" + unsuccessfulClimbs
		+ " climbAttempts:" + climbAttempts + " avgClimbLevels:" + avgClimbLevels + " climbTimeRatio:" + climbTimeRatio
		+ " totalPropagations:" + totalPropagations + " propagateTimeRatio:" + propagateTimeRatio
		+ " asyncPropagations:" + asyncPropagations + " asyncTimeRatio:" + asyncTimeRatio
		+ '}';
    }
}
