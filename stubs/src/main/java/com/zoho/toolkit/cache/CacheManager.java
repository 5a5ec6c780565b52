// Stand-in for the outside toolkit's cache manager (com.zoho.toolkit.cache.CacheManager): caches by name, each made by
// its options.
package com.zoho.toolkit.cache;

import java.util.function.Function;

public interface CacheManager {

    static CacheManager newInstance() {
        return new DefaultCacheManager();
    }

    /** The one manager of the process. */
    static CacheManager defaultManager() {
        return DefaultCacheManager.DEFAULT;
    }

    /** A name already taken throws IllegalStateException. */
    <K, V> Cache<K, V> createCache(String cacheName, CacheBaseOptions<K, V, ?> options);

    /** The cache of the name, made with the options the function gives when there is none. */
    <K, V> Cache<K, V> getOrCreateCache(String cacheName, Function<String, ? extends CacheBaseOptions<K, V, ?>> options);

    void closeCache(String cacheName);

    void destroyCache(String cacheName);

    void close();
}
