package com.zoho.onprem.fw.pc.core.components.rocksdb.pool;

import com.zoho.toolkit.rocksdb.RocksStorePool;

import javax.annotation.Nonnull;

/**
 * Manages a collection of {@link RocksStorePool} instances.
 * <p>
 * Each pool can be identified by a name, allowing multiple
 * {@link RocksStorePool}s to be managed, closed, or destroyed
 * individually or collectively.
 * </p>
 */
public interface RocksStorePoolManager {

    /**
     * Used by the no-argument getRocksStorePool(). A "default" entry under rocksdb_pools must
     * exist in the config for it to be created.
     */
    String DEFAULT_POOL_NAME = "default";

    /**
     * A plain pool name, configured and created like any other pool.
     */
    String SHARED_CACHE_POOL_NAME = "pc_centralised_cache";

    /**
     * Retrieves the default {@link RocksStorePool}.
     *
     * @return the default RocksStorePool instance
     */
    @Nonnull
    RocksStorePool getRocksStorePool();

    /**
     * Retrieves a RocksStorePool by its name.
     *
     * @param poolName the name of the pool
     * @return the {@link RocksStorePool} associated with {@code poolName}
     */
    @Nonnull
    RocksStorePool getRocksStorePool(@Nonnull String poolName);

    /**
     * Closes the RocksStorePool associated with the given name.
     *
     * @param poolName the name of the pool to close
     */
    void closePool(@Nonnull String poolName);

    /**
     * Destroys the RocksStorePool associated with the given name.
     *
     * @param poolName the name of the pool to destroy
     */
    void destroyPool(@Nonnull String poolName);

    /**
     * Closes all managed RocksStorePools.
     */
    void closeAllPool();

    /**
     * Destroys all managed RocksStorePools.
     */
    void destroyAllPool();

    /**
     * Obtains the singleton instance of the RocksStorePoolManager.
     *
     * @return the singleton instance
     */
    static RocksStorePoolManager getINSTANCE() {
        // Delegates to the eager singleton, so every caller shares one set of pools.
        return RocksStorePoolManagerImpl.INSTANCE();
    }
}
