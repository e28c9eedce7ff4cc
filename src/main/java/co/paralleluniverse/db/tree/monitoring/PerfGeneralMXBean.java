package co.paralleluniverse.db.tree.monitoring;

/**
 * Each getter becomes a separate attribute named after it; for example, getAsyncTimeRatio appears
 * as AsyncTimeRatio.
 */
public interface PerfGeneralMXBean {

    /**
     * Length of the work queue
     *
     * @return number of elements in the queue
     */
    public int getQueueLength();

    /**
     * Total node touches (visiting/reading/validating)
     *
     * @return total node touches
     */
    public int getTotalNodeTouches();

    /**
     * Total propagations
     *
     * @return total number of propagations
     */
    public int getTotalPropagations();

    /**
     * Propagation time ratio
     *
     * @return propagation time / total time
     */
    public float getPropagateTimeRatio();

    /**
     * Total async propagations
     *
     * @return number of asynchronous propagations done
     */
    public int getAsyncPropagations();

    /**
     * Propagation time ratio on the background
     *
     * @return propagation time ratio on the background
     */
    public float getAsyncTimeRatio();
}
