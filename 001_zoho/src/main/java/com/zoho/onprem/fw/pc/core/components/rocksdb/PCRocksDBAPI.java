package com.zoho.onprem.fw.pc.core.components.rocksdb;

import com.zoho.onprem.fw.pc.core.components.rocksdb.pool.RocksStorePoolManager;
import com.zoho.toolkit.cache.rocks.RocksPoolCacheBridge;
import com.zoho.toolkit.rocksdb.RocksDBManager;
import com.zoho.toolkit.rocksdb.RocksStorePool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Singleton API for interacting with RocksDB stores and column families.
 *
 * <p>This class provides access to the underlying {@link RocksDBManager} and
 * {@link RocksStorePoolManager}, and allows retrieval or creation of
 * {@link RocksPoolCacheBridge} per pool.</p>
 */
public class PCRocksDBAPI {

    /**
     * Created eagerly when the class loads, so the RocksDB manager and pool manager singletons are
     * fetched at that point too.
     */
    private final static PCRocksDBAPI INSTANCE;

    static {
        INSTANCE = new PCRocksDBAPI();
    }

    /** Underlying RocksDB manager instance */
    private final RocksDBManager rocksDBManager;

    /**
     * Same pool manager singleton that RocksDBService.destroy closes all pools through.
     */
    private final RocksStorePoolManager rocksStorePoolManager;

    /** Cache of {@link RocksPoolCacheBridge} per pool name */
    private final Map<String, RocksPoolCacheBridge> rocksPoolCacheBridgeMap;

    /**
     * Private constructor for singleton pattern.
     * Initializes the map of RocksDB pool cache bridges and obtains the singleton {@link RocksDBManager}.
     */
    private PCRocksDBAPI() {
        this.rocksPoolCacheBridgeMap = new ConcurrentHashMap<>();
        this.rocksDBManager = RocksDBManager.getInstance();
        this.rocksStorePoolManager = RocksStorePoolManager.getINSTANCE();
    }

    /**
     * Retrieves or creates a {@link RocksPoolCacheBridge} for the given pool name.
     *
     * @param rocksStorePool the name of the RocksDB pool (non-null)
     * @return a {@link RocksPoolCacheBridge} instance for the pool
     */
    public RocksPoolCacheBridge getRocksPoolCacheBridge(@Nonnull String rocksStorePool) {
        // computeIfAbsent on a ConcurrentHashMap runs the factory at most once per pool name, so
        // concurrent callers share one bridge. Entries are never removed here, so a bridge keeps
        // the pool instance it got on first request.
        return this.rocksPoolCacheBridgeMap
                .computeIfAbsent(rocksStorePool, poolName -> {
                    // Creates the pool if the manager does not yet hold one under this name.
                    RocksStorePool pool = getRocksStorePoolManager().getRocksStorePool(poolName);
                    return new RocksPoolCacheBridge(pool);
                });
    }

    /**
     * Returns the singleton instance of {@link PCRocksDBAPI}.
     *
     * @return the singleton instance
     */
    public static PCRocksDBAPI INSTANCE() {
        return INSTANCE;
    }

    /**
     * Retrieves the underlying {@link RocksDBManager} instance.
     *
     * @return the RocksDB manager
     */
    public RocksDBManager getRocksDBManager() {
        return this.rocksDBManager;
    }

    public RocksStorePoolManager getRocksStorePoolManager() {
        return rocksStorePoolManager;
    }
}
