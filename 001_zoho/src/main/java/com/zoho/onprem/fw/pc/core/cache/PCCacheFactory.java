/*
 * Static entry points that fetch or create caches by name: each overload forwards to the shared
 * CacheManager from PCCacheAPI, always passing "PC_SERVICE" as the first argument ahead of the
 * caller's name. In-memory caches may carry CacheOptions, persistable caches are either plain or
 * centralised, and each persistable kind has a String-to-String form plus a form typed by explicit
 * key and value classes. Whether a second call with the same name returns the earlier cache is
 * decided by the manager.
 */
package com.zoho.onprem.fw.pc.core.cache;

import javax.annotation.Nonnull;

public class PCCacheFactory {

    public static <K, V> PCCache<K, V> getOrCreateInMemoryCache(@Nonnull String cacheName) {
        return getCacheManager().getOrCreateInMemoryCache("PC_SERVICE", cacheName);
    }

    public static <K, V> PCCache<K, V> getOrCreateInMemoryCache(@Nonnull String cacheName,
                                                            @Nonnull CacheOptions cacheOptions) {
        return getCacheManager().getOrCreateInMemoryCache("PC_SERVICE", cacheName, cacheOptions);
    }


    /**
     * Without type classes the persistable cache is fixed to String keys and String values.
     */
    public static PCCache<String, String> getOrCreatePersistableCache(@Nonnull String cacheName) {
        return getCacheManager().getOrCreatePersistableCache("PC_SERVICE", cacheName);
    }

    public static <K, V> PCCache<K, V> getOrCreatePersistableCache(@Nonnull String cacheName,
                                                               @Nonnull Class<K> keyType,
                                                               @Nonnull Class<V> valueType) {
        return getCacheManager().getOrCreatePersistableCache("PC_SERVICE", cacheName,
                keyType, valueType);
    }

    public static PCCache<String, String> getOrCreateCentralisedPersistableCache(@Nonnull String cacheName) {
        return getCacheManager().getOrCreatePersistableCentralisedCache("PC_SERVICE", cacheName);
    }

    public static <K, V> PCCache<K, V> getOrCreateCentralisedPersistableCache(@Nonnull String cacheName,
                                                                          @Nonnull Class<K> keyType,
                                                                          @Nonnull Class<V> valueType) {
        return getCacheManager().getOrCreatePersistableCentralisedCache("PC_SERVICE", cacheName,
                keyType, valueType);
    }

    /**
     * Looked up on every call rather than stored, though PCCacheAPI always hands back the same
     * manager.
     */
    private static CacheManager getCacheManager() {
        return PCCacheAPI.INSTANCE().getCacheManager();
    }
}
