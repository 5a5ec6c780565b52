package com.zoho.onprem.fw.pc.core.components.rocksdb.pool;

import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.multitenant.MultiTenantContainer;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;
import com.zoho.toolkit.rocksdb.RocksStorePool;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Singleton implementation of {@link RocksStorePoolManager} that manages multiple RocksDB
 * connection pools by name.
 * <p>
 * This class provides a centralized mechanism for retrieving, creating, closing,
 * and destroying RocksDB pools. Pools are registered in a multi-tenant container.
 * </p>
 * <p>
 * Instantiation is controlled via a private constructor and an eagerly initialized
 * singleton instance. Use {@link #INSTANCE()} to obtain the singleton.
 * </p>
 */
class RocksStorePoolManagerImpl implements RocksStorePoolManager {

    private final static Logger LOGGER = Logger.getLogger(RocksStorePoolManagerImpl.class.getName());

    /**
     * Eager singleton, created before any pool is requested.
     */
    private final static RocksStorePoolManagerImpl INSTANCE;

    static {
        INSTANCE = new RocksStorePoolManagerImpl();
    }

    /**
     * Multi-tenant container responsible for storing pools by their name.
     * <p>
     * The container's functionality:
     * <ul>
     *     <li>Maps the pool name to itself (identity function)</li>
     *     <li>Uses the default pool name ("default") if no name is provided</li>
     *     <li>When a new pool is requested, it creates a {@link RocksStorePool}
     *         and wraps it in a {@link WrappedRockStorePool} that ensures pool removal
     *         when closed or destroyed.</li>
     * </ul>
     * </p>
     */
    private final MultiTenantContainer<String, String, RocksStorePool> poolMultiTenantContainer;

    private RocksStorePoolManagerImpl() {
        // The key is the pool name itself, the default name comes from DEFAULT_POOL_NAME, and the
        // factory runs on the first request for each name.
        this.poolMultiTenantContainer = MultiTenantContainer.createInstance(
                Function.identity(),
                () -> RocksStorePoolManager.DEFAULT_POOL_NAME,
                poolName -> {
                    // Creation reads the pool config and may clear corrupted store directories
                    // before the pool opens them.
                    RocksStorePool rocksStorePool = RocksStorePoolCreator.INSTANCE().createPool(poolName);
                    // With this wrapper, a close() or destroy() called directly on the returned
                    // pool also drops it from the container. The next request for that name then
                    // builds a fresh pool instead of returning a closed one.
                    return WrappedRockStorePool.create(rocksStorePool, new RocksStorePoolListener() {
                        @Override
                        public void onClose() {
                            removePool(poolName);
                        }

                        @Override
                        public void onDestroy() {
                            removePool(poolName);
                        }
                    });
                }
        );
    }

    /**
     * Removes a pool from the container.
     *
     * @param poolName the name of the pool to remove
     */
    private void removePool(String poolName) {
        this.poolMultiTenantContainer.remove(poolName);
    }

    /** {@inheritDoc} */
    @Nonnull
    @Override
    public RocksStorePool getRocksStorePool() {
        return getRocksStorePool(RocksStorePoolManager.DEFAULT_POOL_NAME);
    }

    /** {@inheritDoc} */
    @Nonnull
    @Override
    public RocksStorePool getRocksStorePool(@Nonnull String poolName) {
        return poolMultiTenantContainer.getOrCreateInstance(poolName);
    }

    /** {@inheritDoc} */
    @Override
    public void closePool(@Nonnull String poolName) {
        LOGGER.log(Level.FINE, "[PC] Closing rocks store connection pool, pool name :: {0}", poolName);
        // The pool is removed before it is closed, so the wrapper's own removePool call finds
        // nothing. A name with no registered pool does nothing.
        NullSafeExecutor.acceptIfPresent(poolMultiTenantContainer.remove(poolName), RocksStorePool::close);
        LOGGER.log(Level.FINE, "[PC] Rocks store connection pool has been closed successfully. pool name :: {0}", poolName);
    }

    /** {@inheritDoc} */
    @Override
    public void destroyPool(@Nonnull String poolName) {
        LOGGER.log(Level.FINE, "[PC] destroying rocks store connection pool, pool name :: {0}", poolName);
        // Same order as closePool: unregister first, then destroy.
        NullSafeExecutor.acceptIfPresent(poolMultiTenantContainer.remove(poolName), RocksStorePool::destroy);
        LOGGER.log(Level.FINE, "[PC] Rocks store connection pool has been destroyed successfully. pool name :: {0}", poolName);
    }

    /** {@inheritDoc} */
    @Override
    public void closeAllPool() {
        // Each pool is closed separately, so a failure in one does not stop the rest.
        forEachPool(RocksStorePool::close);
    }

    /** {@inheritDoc} */
    @Override
    public void destroyAllPool() {
        forEachPool(RocksStorePool::destroy);
    }

    private void forEachPool(Consumer<RocksStorePool> poolConsumer) {
        poolMultiTenantContainer.getAll()
                .forEach(rocksStorePool -> CodeBlockExecutor.executeSilently((ThrowableBlockExecutor) () -> {
                    poolConsumer.accept(rocksStorePool);
                }));
    }

    static RocksStorePoolManagerImpl INSTANCE() {
        return INSTANCE;
    }
}
