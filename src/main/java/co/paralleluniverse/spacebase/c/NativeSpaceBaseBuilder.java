/*
 * Gathers spatial-store settings from native callers and forwards each setter and getter to one
 * SpaceBaseBuilder, then build turns that builder's state into a SpaceBase wrapped in
 * NativeSpaceBase. All settings live in the shared builder, so setters must run before build to
 * take effect. The one value held here is the parallelism recorded by the two mode setters, which
 * choose the builder's executor.
 */
package co.paralleluniverse.spacebase.c;

import co.paralleluniverse.db.api.DbExecutors;
import co.paralleluniverse.spacebase.SpaceBase;
import co.paralleluniverse.spacebase.SpaceBaseBuilder;

/**
 * Wraps SpaceBaseBuilder for native callers. Every setting must be applied before build.
 */
class NativeSpaceBaseBuilder {
    /**
     * Each build call reads this same builder, so every store it makes uses whatever settings were
     * applied up to that call.
     */
    private final SpaceBaseBuilder builder = new SpaceBaseBuilder();
    /**
     * Kept only for getParallelism. It stays 0 until a mode setter is called.
     */
    private int parallelism;

    public NativeSpaceBaseBuilder() {
    }

    public NativeSpaceBase build(String name) {
        final SpaceBase<Long> spaceBase = builder.build(name);
        // The dimension comes from the builder. If it is not 2 or 3, this throws only after the
        // SpaceBase has already been built.
        return new NativeSpaceBase(spaceBase, builder.getDimensions());
    }

    /**
     * Replaces any executor set earlier. Whichever of the two mode setters runs last wins, along
     * with its parallelism.
     */
    public void setConcurrentMode(int parallelism) {
        this.parallelism = parallelism;
        // The count goes to DbExecutors unchecked, so a zero or negative value is rejected or
        // accepted there, not here.
        this.builder.setExecutor(DbExecutors.concurrent(parallelism));
    }

    public void setParallelMode(int parallelism) {
        this.parallelism = parallelism;
        // After this call isParallel reports the builder's view of the executor, while
        // getParallelism reports the count stored above.
        this.builder.setExecutor(DbExecutors.parallel(parallelism));
    }
    
    public int getParallelism() {
        // Returns the last count given to either mode setter, whichever kind it was; it is not
        // read back from the builder.
        return parallelism;
    }

    public void setWideLocks(boolean value) {
        this.builder.setWideLocks(value);
    }

    public void setVolumeThresholdForPromote(double volumeThresholdForPromote) {
        this.builder.setVolumeThresholdForPromote(volumeThresholdForPromote);
    }

    public void setVolumeThresholdForDemote(double volumeThresholdForDemote) {
        this.builder.setVolumeThresholdForDemote(volumeThresholdForDemote);
    }

    public void setPropagateDuringDescend(boolean propagateDuringDescend) {
        this.builder.setPropagateDuringDescend(propagateDuringDescend);
    }

    public void setPessimisticLocking() {
        this.builder.setPessimisticLocking();
    }

    /**
     * Both values can be read back through getOptimisticLockingHeight and
     * getOptimisticLockingRetryLimit.
     */
    public void setOptimisticLocking(int height, int retryLimit) {
        this.builder.setOptimisticLocking(height, retryLimit);
    }

    public void setNodeWidth(int value) {
        this.builder.setNodeWidth(value);
    }

    public void setSinglePrecision(boolean singlePrecision) {
        this.builder.setSinglePrecision(singlePrecision);
    }

    /**
     * This count is what build passes to NativeSpaceBase, so only 2 or 3 produce a usable wrapper;
     * any other value fails in build.
     */
    public void setDimensions(int dims) {
        this.builder.setDimensions(dims);
    }

    public void setDeferredLocking(boolean deferredLocking) {
        this.builder.setDeferredLocking(deferredLocking);
    }

    public void setCompressed(boolean compressed) {
        this.builder.setCompressed(compressed);
    }

    public void setClimb(boolean climb) {
        this.builder.setClimb(climb);
    }
    
    public boolean isWideLocks() {
        return this.builder.isWideLocks();
    }

    public boolean isPropagateDuringDescend() {
        return this.builder.isPropagateDuringDescend();
    }
    
    public boolean isParallel() {
        return this.builder.isParallel();
    }
    
    public boolean isOptimisticLocking() {
        return this.builder.isOptimisticLocking();
    }
    
    public boolean isSinglePrecision() {
        return this.builder.isSinglePrecision();
    }
    
    public boolean isDeferredLocking() {
        return this.builder.isDeferredLocking();
    }
    
    public boolean isCompressed() {
        return this.builder.isCompressed();
    }
    
    public boolean isClimb() {
        return this.builder.isClimb();
    }

    public double getVolumeThresholdForPromote() {
        return this.builder.getVolumeThresholdForPromote();
    }

    public double getVolumeThresholdForDemote() {
        return this.builder.getVolumeThresholdForDemote();
    }

    public Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
        return this.builder.getUncaughtExceptionHandler();
    }

    public int getOptimisticLockingRetryLimit() {
        return this.builder.getOptimisticLockingRetryLimit();
    }

    public int getOptimisticLockingHeight() {
        return this.builder.getOptimisticLockingHeight();
    }

    public int getNodeWidth() {
        return this.builder.getNodeWidth();
    }

    /**
     * Reports the builder's current count, the same value build will hand to NativeSpaceBase.
     */
    public int getDimensions() {
        return this.builder.getDimensions();
    }

    @Override
    public String toString() {
        // Shows only the builder's own state, so the parallelism kept in this class does not
        // appear unless the builder reports it.
        return builder.toString();
    }
}
