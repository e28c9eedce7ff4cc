/*
 * Collects configuration for one database instance through chained setters, then builds it once.
 * buildTree sets built, after which verifyNotBuilt makes most setters throw. Some options depend
 * on each other: a ForkJoinPool executor turns on deferred locking and turns off
 * propagate-during-descend, a later setDeferredLocking(false) is ignored while parallel, and
 * setPropagateDuringDescend(true) is rejected while deferred locking is on. Building runs verify,
 * makes the performance monitor, marks the builder built, then chains makeStore, the store's
 * makeScheduler and makeTree.
 */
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
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class DbBuilder {
    static {
        // Runs once, when the class is first initialised, before any builder exists.
        Init.init();
    }

    private final Product product;
    private ExecutorService executor;
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    private boolean propagateDuringDescend = true;
    private boolean optimistic = true;
    private int optimisticLockingHeight = 1;
    private byte optimisticRetryLimit = 3;
    private boolean deferredLocking = false;
    private boolean wideLocks = false;
    private boolean climb = true;
    private MonitorType monitorType = MonitorType.JMX;
    private PerformanceMonitor perfMonitor;
    private int queueBackpressure = 0;
    private int contentionBackpressure = 0;
    /**
     * Default node width 10 with m 3 matches the 0.3 ratio that setNodeWidth applies.
     */
    private int nodeWidth = 10;
    private int m = 3;
    private Class<? extends DbStore<?, ?>> storeClass;
    private Object[] storeParameters;
    private boolean built = false;

    public DbBuilder(Product product) {
        this.product = product;
    }

    public DbBuilder setExecutor(ThreadPoolExecutor executor) {
        verifyNotBuilt();
        this.executor = executor;
        return this;
    }

    public DbBuilder setExecutor(ForkJoinPool executor) {
        verifyNotBuilt();
        this.executor = executor;
        // Parallel execution requires deferred locking, which in turn excludes propagating during
        // descent.
        this.deferredLocking = true;
        this.propagateDuringDescend = false;
        return this;
    }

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

    public DbBuilder setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        verifyNotBuilt();
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
        return this;
    }

    public DbBuilder setPessimisticLocking() {
        verifyNotBuilt();
        this.optimistic = false;
        return this;
    }

    public DbBuilder setStore(Class<? extends DbStore<?, ?>> clazz, Object... args) {
        this.storeClass = clazz;
        // Copies the array so later changes to the caller's array do not reach the builder; a null
        // args array throws NullPointerException.
        this.storeParameters = Arrays.copyOf(args, args.length);
        return this;
    }

    public DbBuilder setOptimisticLocking(int height, int retryLimit) {
        verifyNotBuilt();
        // The bound keeps the value within the range that the byte field below can hold.
        if (retryLimit < 1 || retryLimit > 10)
            throw new IllegalArgumentException("retryLimit must be between 1 and 10 but is " + retryLimit);
        this.optimistic = true;
        this.optimisticLockingHeight = height;
        this.optimisticRetryLimit = (byte) retryLimit;
        return this;
    }

    public DbBuilder setDeferredLocking(boolean deferredLocking) {
        verifyNotBuilt();
        // While the executor is a ForkJoinPool, deferred locking cannot be switched off; the call
        // returns without changing anything.
        if (isParallel() && !deferredLocking)
            return this;
        this.deferredLocking = deferredLocking;
        if (deferredLocking)
            this.propagateDuringDescend = false;
        return this;
    }

    public DbBuilder setWideLocks(boolean value) {
        verifyNotBuilt();
        this.wideLocks = value;
        return this;
    }

    public DbBuilder setPropagateDuringDescend(boolean propagateDuringDescend) {
        verifyNotBuilt();
        // Setting false, or setting true while deferred locking is off, is always accepted.
        if (deferredLocking && propagateDuringDescend)
            throw new IllegalStateException("Cannot set to true when deferred-locking is on");
        this.propagateDuringDescend = propagateDuringDescend;
        return this;
    }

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

    protected void verify() {
    }

    protected void verifyNodeWidth(int nodeWidth) {
    }

    protected PerformanceMonitor makePerformanceMonitor(String name) {
        // Any monitor type other than JMX or METRICS gets a monitor that records nothing.
        if (getMonitoringType() == MonitorType.JMX)
            return new JMXPerformanceMonitor(product.getName(), name, PerfMXBean.class);
        else if (getMonitoringType() == MonitorType.METRICS)
            return new MetricsPerformanceMonitor(product.getName(), name);
        else
            return new NoPerformanceMonitor();

    }

    protected Tree buildTree(String name) {
        verify();
        // The monitor is made before store and scheduler, so getPerfMonitor already returns it
        // while they are built from this builder.
        this.perfMonitor = makePerformanceMonitor(name);
        // Marked built before the store is made, so any setter called after this point throws.
        built = true;
        return makeTree(name, makeStore(name).makeScheduler(this));
    }

    protected abstract <R, T> DbStore<R, T> makeStore(String name);

    protected abstract SyncFactory<?> getSyncFactory();

    protected abstract <R, T> Tree<R, T> makeTree(String name, Scheduler<R> scheduler);

    protected void verifyNotBuilt() {
        // Guards most setters; setStore does not call it.
        if (built)
            throw new IllegalStateException("Builder settings cannot be changed after an instance has been built");
    }

    Product getProduct() {
        return product;
    }

    public DbBuilder setNodeWidth(int value) {
        verifyNotBuilt();
        verifyNodeWidth(value);
        this.nodeWidth = value;
        // m is derived by truncation: width 10 gives 3, width 16 gives 4.8, which becomes 4.
        // Calling setNodeWidth after set_m overwrites m.
        this.m = (int) (0.3 * nodeWidth);
        return this;
    }

    public DbBuilder set_M(int value) {
        verifyNotBuilt();
        // Sets nodeWidth directly without recomputing m, unlike setNodeWidth.
        this.nodeWidth = value;
        return this;
    }

    public DbBuilder set_m(int value) {
        verifyNotBuilt();
        // Overrides the derived m; a later setNodeWidth replaces it again.
        this.m = value;
        return this;
    }

    public boolean isParallel() {
        // False when no executor has been set or it is a ThreadPoolExecutor.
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
        return "DbBuilder:"
                + "parallel=" + isParallel() + ", executor=" + executor + ", propagateDuringDescend=" + propagateDuringDescend + ", optimistic=" + optimistic + ", optimisticLockingHeight=" + optimisticLockingHeight + ", optimisticRetryLimit=" + optimisticRetryLimit + ", deferredLocking=" + deferredLocking + ", wideLocks=" + wideLocks + ", climb=" + climb + ", nodeWidth=" + nodeWidth + ", m=" + m;
    }
}
