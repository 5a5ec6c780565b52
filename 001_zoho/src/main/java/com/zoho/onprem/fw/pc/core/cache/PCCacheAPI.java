/*
 * Eager singleton holding the CacheManager taken from CacheManagerImpl when the class loads;
 * CacheService and PCCacheFactory both reach that manager through INSTANCE().
 */
package com.zoho.onprem.fw.pc.core.cache;

public class PCCacheAPI {

    private static final PCCacheAPI INSTANCE = new PCCacheAPI();

    private final CacheManager cacheManager;

    private PCCacheAPI() {
        this.cacheManager = CacheManagerImpl.INSTANCE();
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public static PCCacheAPI INSTANCE() {
        return INSTANCE;
    }
}
