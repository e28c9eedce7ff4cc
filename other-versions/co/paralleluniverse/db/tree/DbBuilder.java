package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.monitoring.FlightRecorderMessageFactory;
import co.paralleluniverse.common.monitoring.MonitorType;
import co.paralleluniverse.db.tree.monitoring.JMXPerformanceMonitor;
import co.paralleluniverse.db.tree.monitoring.MetricsPerformanceMonitor;
import co.paralleluniverse.db.tree.monitoring.NoPerformanceMonitor;
import co.paralleluniverse.db.tree.monitoring.PerfMXBean;
import co.paralleluniverse.db.tree.monitoring.PerformanceMonitor;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import jsr166e.ForkJoinPool;

public abstract class DbBuilder {
    static {
        // Runs once when the class loads, before any builder exists.
        Init.init();
    }
    private final Product product;
    private ExecutorService executor;
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    /**
     * Default true, but switched off whenever deferred locking is on; the two are never both true.
     */
    private boolean propagateDuringDescend = true;
    private boolean optimistic = true;
    private int optimisticLockingHeight = 1;
    /**
     * A byte is enough, because setOptimisticLocking only accepts 1 to 10.
     */
    private byte optimisticRetryLimit = 3;
    private boolean deferredLocking = false;
    private boolean wideLocks = false;
    private boolean climb = true;
    private MonitorType monitorType = MonitorType.JMX;
    private PerformanceMonitor perfMonitor;
    private int queueBackpressure = 0;
    private int contentionBackpressure = 0;
    private int nodeWidth = 10;
    /**
     * Derived from nodeWidth by setNodeWidth: the default width 10 gives 3.
     */
    private int m = 3;
    private Class<? extends DbStore<?, ?>> storeClass;
    private Object[] storeParameters;
    private boolean built = false;

    public DbBuilder(Product product) {
        this.product = product;
    }

    /**
     * Sets the executor service on which the tree will run, using a {@link ThreadPoolExecutor}.
     *
     * @param executor
     * @return {@code this}
     */
    @SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
    public DbBuilder setExecutor(ThreadPoolExecutor executor) {
        verifyNotBuilt();
        this.executor = executor;
        return this;
    }

    /**
     * Sets the executor service on which the tree will run, using a {@link ForkJoinPool}.
     * This turns deferred locking on and propagation during descend off.
     *
     * @param executor
     * @return {@code this}
     */
    @SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
    public DbBuilder setExecutor(ForkJoinPool executor) {
        verifyNotBuilt();
        this.executor = executor;
        deferredLocking = true;
        propagateDuringDescend = false;
        return this;
    }

    /**
     * Sets the depth of the scheduler's queue, above which the scheduler will use backpressure.
     *
     * @param queueBackpressure
     * @return {@code this}
     */
    public DbBuilder setQueueBackpressure(int queueBackpressure) {
        verifyNotBuilt();
        this.queueBackpressure = queueBackpressure;
        return this;
    }

    public DbBuilder setContentionBackpressure(int contentionBackpressure) {
        verifyNotBuilt();
        this.contentionBackpressure = contentionBackpressure;
        return this;
    }

    /**
     * Sets an handler for uncaught exceptions thrown by threads on the thread pool.
     *
     * @param uncaughtExceptionHandler
     * @return {@code this}
     */
    public DbBuilder setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        verifyNotBuilt();
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
        return this;
    }

    /**
     * Sets the locking mode to <em>pessimistic</em> hand-over-hand locking (default is optimistic)
     *
     * @return {@code this}
     */
    public DbBuilder setPessimisticLocking() {
        verifyNotBuilt();
        this.optimistic = false;
        return this;
    }

    /**
     * Copies the arguments, so later changes to the caller's array do not reach the builder.
     * Unlike the other setters, this one does not check verifyNotBuilt.
     */
    public DbBuilder setStore(final Class<? extends DbStore<?, ?>> clazz, final Object... args) {
        this.storeClass = clazz;
        this.storeParameters = Arrays.copyOf(args, args.length);
        return this;
    }

    /**
     * Sets this tree to use optimistic locking whenever possible.
     *
     * @param height     the height of the node within which optimistic locking will be used.
     * @param retryLimit retries before lock escalation kicks in; must be between 1 and 10.
     * @return {@code this}
     */
    @SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
    public DbBuilder setOptimisticLocking(int height, int retryLimit) {
        verifyNotBuilt();
        if (retryLimit < 1 || retryLimit > 10)
            throw new IllegalArgumentException("retryLimit must be between 1 and 10 but is " + retryLimit);
        this.optimistic = true;
        this.optimisticLockingHeight = height;
        this.optimisticRetryLimit = (byte) retryLimit;
        return this;
    }

    /**
     * Sets whether locking is deferred.
     * If {@code deferLocking} is {@code true}, then {@link #isPropagateDuringDescend() propagateDuringDescend} is set to
     * {@code false}. When using a {@link ForkJoinPool}, deferred locking cannot be turned off.
     *
     * @param deferLocking
     * @return {@code this}
     */
    public DbBuilder setDeferredLocking(boolean deferLocking) {
        verifyNotBuilt();
        // In parallel mode a request to turn deferred locking off is ignored silently rather than
        // rejected.
        if (isParallel() && !deferLocking)
            return this;
        this.deferredLocking = deferLocking;
        if (deferLocking)
            this.propagateDuringDescend = false;
        return this;
    }

    public DbBuilder setWideLocks(boolean value) {
        verifyNotBuilt();
        this.wideLocks = value;
        return this;
    }

    /**
     * Sets whether changes are propagated during the descent.
     * Cannot be set to {@code true} when deferred locking is on.
     *
     * @param propagateDuringDescend
     * @return {@code this}
     */
    public DbBuilder setPropagateDuringDescend(boolean propagateDuringDescend) {
        verifyNotBuilt();
        // Throws only when turning propagation on. Calling this before setDeferredLocking(true) or
        // setExecutor(ForkJoinPool) sets no such limit, because those later calls clear the flag.
        if (deferredLocking && propagateDuringDescend)
            throw new IllegalStateException("Cannot set to true when deferred-locking is on");
        this.propagateDuringDescend = propagateDuringDescend;
        return this;
    }

    @SuppressWarnings("OverridableMethodCallDuringObjectConstruction")
    public DbBuilder setMonitoringType(MonitorType type) {
        verifyNotBuilt();
        this.monitorType = type;
        return this;
    }

    public DbBuilder setClimb(boolean climb) {
        verifyNotBuilt();
        this.climb = climb;
        return this;
    }

    /**
     * Hook for subclasses to check the combined settings before a tree is built.
     */
    protected void verify() {
    }

    protected void verifyNodeWidth(int width) {
    }

    protected PerformanceMonitor makePerformanceMonitor(String treeName) {
        if (getMonitoringType() == MonitorType.JMX)
            return new JMXPerformanceMonitor(product.getName(), treeName, PerfMXBean.class);
        else if (getMonitoringType() == MonitorType.METRICS)
            return new MetricsPerformanceMonitor(product.getName(), treeName);
        else
            return new NoPerformanceMonitor();
    }

    /**
     * built is set before the store and tree are made. After this call every verifyNotBuilt setter
     * throws, even if makeStore or makeTree then fails.
     */
    protected Tree buildTree(final String name) {
        verify();
        perfMonitor = makePerformanceMonitor(name);
        built = true;
        return makeTree(name, makeStore(name).makeScheduler(this));
    }

    protected abstract <R, T> DbStore<R, T> makeStore(final String name);

    protected abstract SyncFactory<?> getSyncFactory();

    protected abstract <R, T> Tree<R, T> makeTree(String name, Scheduler<R> scheduler);

    protected void verifyNotBuilt() {
        if (built)
            throw new IllegalStateException("Builder settings cannot be changed after an instance has been built");
    }

    Product getProduct() {
        return product;
    }

    /**
     * Also resets m to 30% of the width, truncated: 10 gives 3, and 16 gives 4 (4.8 rounded down).
     * Call set_m afterwards to override it.
     */
    public DbBuilder setNodeWidth(int value) {
        verifyNotBuilt();
        verifyNodeWidth(value);
        nodeWidth = value;
        m = (int) (0.3 * nodeWidth);
        return this;
    }

    /**
     * Sets only nodeWidth; m keeps whatever value it had before.
     */
    public DbBuilder set_M(int value) {
        verifyNotBuilt();
        nodeWidth = value;
        return this;
    }

    public DbBuilder set_m(int value) {
        verifyNotBuilt();
        m = value;
        return this;
    }

    /**
     * Parallel mode is decided only by the executor's type: a ForkJoinPool means parallel.
     */
    public boolean isParallel() {
        return executor instanceof ForkJoinPool;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public int getQueueBackpressure() {
        return queueBackpressure;
    }

    public int getContentionBackpressure() {
        return contentionBackpressure;
    }

    public Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
        return uncaughtExceptionHandler;
    }

    public boolean isOptimisticLocking() {
        return optimistic;
    }

    public int getOptimisticLockingHeight() {
        return optimisticLockingHeight;
    }

    public int getOptimisticLockingRetryLimit() {
        return optimisticRetryLimit;
    }

    public boolean isDeferredLocking() {
        return deferredLocking;
    }

    public boolean isPropagateDuringDescend() {
        return propagateDuringDescend;
    }

    public boolean isWideLocks() {
        return wideLocks;
    }

    public MonitorType getMonitoringType() {
        return monitorType;
    }

    public boolean isClimb() {
        return climb;
    }

    public int getNodeWidth() {
        return nodeWidth;
    }

    public int get_m() {
        return m;
    }

    public Class<? extends DbStore<?, ?>> getStoreClass() {
        return storeClass;
    }

    public Object[] getStoreParameters() {
        return storeParameters;
    }

    public PerformanceMonitor getPerfMonitor() {
        return perfMonitor;
    }

    protected FlightRecorderMessageFactory getFlightRecorderMessageFactory() {
        return product.getFlightRecorderMessageFactory();
    }

    @Override
    public String toString() {
        return "DbBuilder" + ':'
                + "parallel=" + isParallel()
                + ", executor=" + executor
                + ", propagateDuringDescend=" + propagateDuringDescend
                + ", optimistic=" + optimistic
                + ", optimisticLockingHeight=" + optimisticLockingHeight
                + ", optimisticRetryLimit=" + optimisticRetryLimit
                + ", deferredLocking=" + deferredLocking
                + ", wideLocks=" + wideLocks
                + ", climb=" + climb
                + ", nodeWidth=" + nodeWidth
                + ", m=" + m;
    }
}
