/*
 * Publishes a tree's construction settings as a JMX bean. The constructor copies node width and
 * minimum fill from the tree once, keeps the builder for everything else, and registers itself
 * last. Each remaining getter reads the builder again on every call.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.common.monitoring.SimpleMBean;
import co.paralleluniverse.db.tree.DbBuilder;
import co.paralleluniverse.db.tree.Tree;

/**
 * Exposes the builder's settings, which are frozen once the tree is built, and the tree's node
 * width and minimum fill.
 */
public class DbParamsMonitor extends SimpleMBean implements DbParamsMXBean {
    private final DbBuilder builder;
    private final int M;
    private final int m;

    public DbParamsMonitor(String type, String name, DbBuilder builder, Tree<?, ?> tree) {
        super(type, name, "params", "tree");
        this.builder = builder;
        // Read once here, so later changes to the tree's values would not show in this bean.
        this.M = tree.M();
        this.m = tree.m();
        // Registration comes after all fields are assigned, so a JMX read cannot see them unset.
        registerMBean();
    }

    @Override
    public boolean isParallel() {
        return builder.isParallel();
    }

    @Override
    public int getNodeWidth() {
        return M;
    }

    @Override
    public int get_m() {
        return m;
    }

    @Override
    public boolean isOptimisticLocking() {
        return builder.isOptimisticLocking();
    }

    @Override
    public int getOptimisticLockingHeight() {
        return builder.getOptimisticLockingHeight();
    }

    @Override
    public int getOptimisticLockingRetryLimit() {
        return builder.getOptimisticLockingRetryLimit();
    }

    @Override
    public boolean isDeferredLocking() {
        return builder.isDeferredLocking();
    }

    @Override
    public boolean isPropagateDuringDescend() {
        return builder.isPropagateDuringDescend();
    }

    @Override
    public boolean isWideLocks() {
        return builder.isWideLocks();
    }

    @Override
    public boolean isClimb() {
        return builder.isClimb();
    }

    @Override
    public int getQueueBackpressure() {
        return builder.getQueueBackpressure();
    }

    @Override
    public int getContentionBackpressure() {
        return builder.getContentionBackpressure();
    }

    @Override
    public String getMonitoringType() {
        // String.valueOf turns an unset (null) type into the text "null" instead of returning
        // null.
        return String.valueOf(builder.getMonitoringType());
    }
}
