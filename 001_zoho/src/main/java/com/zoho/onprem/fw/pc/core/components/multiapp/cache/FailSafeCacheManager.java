/*
 * Keeps one FailSafeCache wrapper per cache name in a concurrent map, all sharing the same
 * underlying manager and availability predicate. Create and lookup calls use compute, so each name
 * gets its wrapper atomically. Closing or destroying a cache is passed to the underlying manager
 * and then removes the name from the map.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.cache;

import com.zoho.onprem.fw.util.executor.NullSafeExecutor;
import com.zoho.toolkit.cache.Cache;
import com.zoho.toolkit.cache.CacheBaseOptions;
import com.zoho.toolkit.cache.CacheManager;
import com.zoho.toolkit.cache.remote.RemoteCacheManager;

import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.NonNull;

public class FailSafeCacheManager implements RemoteCacheManager {

    private final CacheManager actualCacheManager;
    private final Predicate<Exception> isCacheAvailable;

    /**
     * Holds only the wrappers; the real caches live in actualCacheManager and are resolved by each
     * wrapper on use.
     */
    private final Map<String, FailSafeCache<?, ?, ? extends CacheBaseOptions>> cacheMap = new ConcurrentHashMap<>();

    @Override
    public <K, V, C extends Cache<K, V>, CC extends CacheBaseOptions<K, V, CC>> C createCache(@NonNull String cacheName, @NonNull CC cacheOptions) {
        // Because compute runs atomically per key, only the first of two concurrent creates for
        // the same name succeeds; the other gets IllegalStateException.
        return (C) cacheMap.compute(cacheName, (caheName, cache) -> {
            if(cache != null) {
                throw new IllegalStateException("Cache with name '" + cacheName + "' already exists.");
            }
            return FailSafeCache.create(cacheName, actualCacheManager, isCacheAvailable, cacheOptions);
        });
    }

    @Override
    public <K, V, C extends Cache<K, V>, CC extends CacheBaseOptions<K, V, CC>> C getOrCreateCache(@NonNull String cacheName, @NonNull Function<String, CC> function) {
        // The options function is applied only when no wrapper exists yet; an existing wrapper is
        // returned unchanged, whatever options the function would produce.
        return (C) cacheMap.compute(cacheName, (caheName, cache) -> {
            if(Objects.isNull(cache)) {
                return FailSafeCache.create(cacheName, actualCacheManager, isCacheAvailable, function.apply(cacheName));
            }
            return cache;
        });
    }

    public <K, V, C extends Cache<K, V>> C getCache(@NonNull String cacheName) {
       // Looks only in the local map, not the underlying manager, and throws
       // NoSuchElementException for a name never created here.
       return (C)NullSafeExecutor.tryGet(cacheMap.get(cacheName), cache -> cache).orElseThrow(() -> new NoSuchElementException("No cache available with name ::" + cacheName));
    }

    public boolean contains(@NonNull String cacheName) {
        return cacheMap.containsKey(cacheName);
    }

    public Collection<String> cacheNames() {
        // This is the ConcurrentHashMap key set view, so it reflects later creations and removals,
        // and removing from it also drops the wrapper.
        return this.cacheMap.keySet();
    }

    @Override
    public void closeCache(@NonNull String cacheName) {
        handleAndRemove(cacheName, cacheManager -> cacheManager.closeCache(cacheName));
    }

    @Override
    public void destroyCache(@NonNull String cacheName) {
        handleAndRemove(cacheName, cacheManager -> cacheManager.destroyCache(cacheName));
    }

    @Override
    public void close(){
        // The map is cleared only after the underlying close returns; if that close throws, the
        // wrappers stay registered.
        actualCacheManager.close();
        cacheMap.clear();
    }


    private void handleAndRemove(String cacheName, Consumer<CacheManager> consumer) {
        // Returning null from compute removes the entry. If the consumer throws, compute
        // propagates the exception and the mapping is kept.
        cacheMap.compute(cacheName, (caheName, cache) -> {
            if(Objects.isNull(cache)){
                throw new NoSuchElementException("No such cache available with the key :: " + cacheName);
            }
            consumer.accept(actualCacheManager);
            return null;
        });
    }
    private FailSafeCacheManager(CacheManager actualCacheManager,Predicate<Exception> isCacheAvailable) {
        this.actualCacheManager = actualCacheManager;
        this.isCacheAvailable = isCacheAvailable;
    }

    public static FailSafeCacheManager create(CacheManager actualCacheManager, Predicate<Exception> isCacheAvailable){
        return new FailSafeCacheManager(actualCacheManager,isCacheAvailable);
    }
}
