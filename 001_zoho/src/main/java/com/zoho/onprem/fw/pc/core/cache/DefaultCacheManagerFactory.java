/*
 * Maps a CacheManagerType to a toolkit CacheManager: DEFAULT builds a new instance on every call,
 * while the local RocksDB and remote types go through protected hooks that subclasses can override
 * to supply their own manager.
 */
package com.zoho.onprem.fw.pc.core.cache;

import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;

import javax.annotation.Nonnull;

public class DefaultCacheManagerFactory implements CacheManagerFactory {

    @Nonnull
    @Override
    public com.zoho.toolkit.cache.CacheManager createCacheManager(@Nonnull CacheManagerType cacheManagerType) {
        switch (cacheManagerType) {
            case DEFAULT:
                return com.zoho.toolkit.cache.CacheManager.newInstance();
            case LOCAL_ROCKS_DB:
                return createLocalRocksDBCacheManager();
            case REMOTE_CACHE:
                return createRemoteCacheManager();
            default:
                // Reached only by a type constant without a case above, which fails with an
                // unknown-cache-type runtime error instead of returning a manager.
                throw PCCommonErrorCodes.UNKNOWN_CACHE_TYPE_ERROR.getRuntimeError("Unknown cache type");
        }
    }

    /**
     * Both hooks return defaultManager(), so without an override the two non-default types get the
     * same kind of manager.
     */
    protected com.zoho.toolkit.cache.CacheManager createLocalRocksDBCacheManager() {
        return com.zoho.toolkit.cache.CacheManager.defaultManager();
    }

    protected com.zoho.toolkit.cache.CacheManager createRemoteCacheManager() {
        return com.zoho.toolkit.cache.CacheManager.defaultManager();
    }
}
