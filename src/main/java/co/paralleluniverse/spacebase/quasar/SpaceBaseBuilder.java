/*
 * Builds Quasar-backed SpaceBase stores. build fills in the default fiber fork-join pool when no
 * executor is set, builds the tree and wraps it in SpaceBaseImpl. The sync factory gives each
 * operation a QuasarSync. from wraps the tree of an existing store. Passing a ThreadPoolExecutor
 * always throws.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.tree.AbstractDBase;
import co.paralleluniverse.db.tree.SyncFactory;
import co.paralleluniverse.fibers.DefaultFiberScheduler;
import co.paralleluniverse.spacebase.AbstractSpaceBaseBuilder;
import co.paralleluniverse.spacebase.RTree;

import java.util.concurrent.ThreadPoolExecutor;

public class SpaceBaseBuilder extends AbstractSpaceBaseBuilder<SpaceBaseBuilder> {

    @Override
    public SpaceBaseBuilder setExecutor(ThreadPoolExecutor executor) {
        throw new IllegalArgumentException("A Quasar based SpaceBase instance must work use a ForkJoinPool");
    }

    /**
     * Builds the store.
     *
     *
     * @return The store.
     */
    public <T> SpaceBase<T> build(String name) {
        // With no executor set, this uses the fork-join pool of Quasar's default fiber scheduler.
        if (getExecutor() == null)
            setExecutor(DefaultFiberScheduler.getInstance().getForkJoinPool());
        // The built tree is cast to RTree; a tree of another type fails here with
        // ClassCastException.
        return new SpaceBaseImpl<Object, T>((RTree) super.buildTree(name));
    }

    @Override
    protected SyncFactory<?> getSyncFactory() {
        return new SyncFactory<QuasarSync>() {
            @Override
            public QuasarSync createSync() {
                return new QuasarSync();
            }
        };
    }

    @Override
    protected SpaceBaseBuilder self() {
        return this;
    }
    
    public static <T> SpaceBase<T> from(Object sb) {
        // sb must be an AbstractDBase whose tree is an RTree, or the casts throw
        // ClassCastException.
        return new SpaceBaseImpl<Object, T>((RTree) ((AbstractDBase) sb).getTree());
    }
}
