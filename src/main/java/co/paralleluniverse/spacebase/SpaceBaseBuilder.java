package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.api.DbExecutors;
import co.paralleluniverse.db.tree.SimpleSync;
import co.paralleluniverse.db.tree.SyncFactory;

/**
 * Builds a SpaceBase for threads. Its executor may be a ThreadPoolExecutor or a ForkJoinPool.
 */
public class SpaceBaseBuilder extends AbstractSpaceBaseBuilder<SpaceBaseBuilder> {
    /**
     * Builds the store. With no executor set, it uses a thread pool with one thread per available
     * processor.
     *
     * @return The store.
     */
    public <T> SpaceBase<T> build(String name) {
        if (getExecutor() == null)
            setExecutor(DbExecutors.concurrent(Runtime.getRuntime().availableProcessors()));
        return new SpaceBaseImpl<>((RTree) super.buildTree(name));
    }

    @Override
    protected SyncFactory<?> getSyncFactory() {
        return new SyncFactory<SimpleSync>() {
            @Override
            public SimpleSync createSync() {
                return new SimpleSync();
            }
        };
    }

    @Override
    protected SpaceBaseBuilder self() {
        return this;
    }
}
