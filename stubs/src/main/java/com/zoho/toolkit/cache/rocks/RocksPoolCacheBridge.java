// Stand-in for the outside toolkit's bridge from caches to a RocksDB store pool
// (com.zoho.toolkit.cache.rocks.RocksPoolCacheBridge): a cache keeps its entries in the pool's column named after it.
package com.zoho.toolkit.cache.rocks;

import com.zoho.toolkit.rocksdb.RocksColumn;
import com.zoho.toolkit.rocksdb.RocksStorePool;

public final class RocksPoolCacheBridge {

    static final String GROUP = "cache";

    private final RocksStorePool pool;

    public RocksPoolCacheBridge(RocksStorePool pool) {
        this.pool = pool;
    }

    RocksColumn column(String cacheName) {
        return pool.requestRocksColumn(cacheName, GROUP);
    }

    void destroy(String cacheName) {
        pool.destroyColumn(cacheName, GROUP);
    }
}
