// Part of the stand-in for the outside toolkit's cache manager (com.zoho.toolkit.cache.CacheManager): the caches of a
// manager by name; a name is taken once until its cache is closed.
package com.zoho.toolkit.cache;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

final class DefaultCacheManager implements CacheManager {

    static final DefaultCacheManager DEFAULT = new DefaultCacheManager();

    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <K, V, C extends Cache<K, V>, CC extends CacheBaseOptions<K, V, CC>> C createCache(String cacheName, CC options) {
        if (caches.containsKey(cacheName)) {
            throw new IllegalStateException("A cache named " + cacheName + " exists already");
        }
        C cache = (C) options.newCache(cacheName, this);
        caches.put(cacheName, cache);
        return cache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <K, V, C extends Cache<K, V>, CC extends CacheBaseOptions<K, V, CC>> C getOrCreateCache(String cacheName, Function<String, CC> options) {
        Cache<?, ?> cache = caches.get(cacheName);
        return cache != null ? (C) cache : createCache(cacheName, options.apply(cacheName));
    }

    @Override
    public void closeCache(String cacheName) {
        Cache<?, ?> cache = caches.remove(cacheName);
        if (cache != null) {
            cache.close();
        }
    }

    @Override
    public void destroyCache(String cacheName) {
        Cache<?, ?> cache = caches.remove(cacheName);
        if (cache != null) {
            cache.destroy();
        }
    }

    @Override
    public void close() {
        new ArrayList<>(caches.keySet()).forEach(this::closeCache);
    }
}
