/*
 * Wraps a named cache so that reads and writes keep working, or fail in a controlled way, when the
 * underlying cache manager cannot serve them. Each operation asks the manager for the cache again
 * by name and then runs on it. On any exception, the isCacheAvailable predicate decides the
 * outcome. If it returns true, the exception is rethrown. If it returns false, reads return null
 * or an empty default, and writes and registrations are either skipped or rejected, depending on
 * who called.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.cache;

import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.toolkit.cache.Cache;
import com.zoho.toolkit.cache.CacheBaseOptions;
import com.zoho.toolkit.cache.CacheManager;
import com.zoho.toolkit.cache.Entry;
import com.zoho.toolkit.cache.ROCache;
import com.zoho.toolkit.cache.Stats;
import com.zoho.toolkit.cache.internal.Unwrap;
import com.zoho.toolkit.cache.listeners.ListenMode;
import com.zoho.toolkit.cache.listeners.OnClearEntries;
import com.zoho.toolkit.cache.listeners.OnEntryAddition;
import com.zoho.toolkit.cache.listeners.OnEntryRemoval;
import com.zoho.toolkit.commons.CloseableIterator;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.NonNull;

public class FailSafeCache<K, V, CC extends CacheBaseOptions<K, V, CC>> implements Cache<K,V> {


    private final String cacheName;
    private final CacheManager actualCacheManager;
    /**
     * Tested against every exception raised while resolving or using the cache: true rethrows it,
     * false switches that call to fail-safe handling.
     */
    private final Predicate<Exception> isCacheAvailable;
    /**
     * Returned by the factory lambda given to getOrCreateCache, so the manager gets the same
     * options whenever it has to build the cache.
     */
    private final CC cacheOptions;


    /**
     * Because the cache is looked up inside the try on every call, a failure in the lookup or in
     * the operation is handled the same way. In fail-safe mode the result is null, so get(k) looks
     * just like a cache miss.
     */
    @Nullable
    private <R> R getFailSafely(@NonNull Function<Cache<K, V>, R> executor){
        try{
            return executor.apply(actualCacheManager.getOrCreateCache(cacheName, cacheName -> cacheOptions));
        }catch (Exception exception){
            if(isCacheAvailable.test(exception)){
                throw exception;
            }
            return null;
        }
    }

    /**
     * A null that the underlying cache really returned also becomes empty here, so callers
     * substitute their default in that case too.
     */
    private <R> Optional<R> tryGetFailSafely(@NonNull Function<Cache<K, V>, R> executor){
        return Optional.ofNullable(getFailSafely(executor));
    }

    /**
     * Used for operations that have no result to fall back on. Outside fail-safe mode the
     * exception is rethrown. In fail-safe mode the operation becomes a silent no-op only when
     * CacheableEntityManager is on the stack; otherwise it throws UnsupportedOperationException.
     */
    private void handleFailSafely(@Nonnull Consumer<Cache<K, V>> consumer){
        try{
            consumer.accept(actualCacheManager.getOrCreateCache(cacheName, cacheName -> cacheOptions));
        }catch (Exception exception){
            if(!isCacheAvailable.test(exception)){
                // Any frame from that class at any depth counts, not just the immediate caller.
                if(isCalledFrom("com.zoho.onprem.fw.entity.CacheableEntityManager")) {
                    return;
                }
                throw new UnsupportedOperationException("This operation is unsupported on fail safe cache mode");
            }
            throw exception;
        }
    }

    /**
     * Compares fully qualified class names exactly. It captures the whole current stack, but it
     * only runs on the failure path.
     */
    private boolean isCalledFrom(String className) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            if (element.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public V get(@NonNull K k) {
        return getFailSafely(cache -> cache.get(k));
    }

    @Override
    public Map<K, V> getAllAsMap(@NonNull Set<? extends K> set) {
        // The fallback Map.of() is immutable, so a caller that modifies the result will fail in
        // fail-safe mode.
        return tryGetFailSafely(cache -> cache.getAllAsMap(set)).orElse(Map.of());
    }

    @Override
    public List<V> getAllAsList(@NonNull List<? extends K> list) {
        return tryGetFailSafely(cache -> cache.getAllAsList(list)).orElse(List.of());
    }

    @Override
    public void put(@NonNull K k, @NonNull V v) {
        handleFailSafely(cache -> cache.put(k, v));
    }

    @Override
    public void putAll(@NonNull Map<? extends K, ? extends V> map) {
        handleFailSafely(cache -> cache.putAll(map));
    }

    @Override
    public void remove(@NonNull K k) {
        handleFailSafely(cache -> cache.remove(k));
    }

    @Override
    public void removeAll(@NonNull Set<? extends K> set) {
        handleFailSafely(cache -> cache.removeAll(set));
    }

    @Override
    public void clear() {
        handleFailSafely(Cache::clear);
    }

    @Override
    public void destroy() {
        handleFailSafely(Cache::destroy);
    }

    @Override
    public void registerOnEntryAddition(@NonNull ListenMode listenMode, @NonNull OnEntryAddition<? super K, ? super V> onEntryAddition) {
        handleFailSafely(cache -> cache.registerOnEntryAddition(listenMode, onEntryAddition));
    }

    @Override
    public void registerOnEntryRemoval(@NonNull ListenMode listenMode, @NonNull OnEntryRemoval<? super K> onEntryRemoval) {
        handleFailSafely(cache -> cache.registerOnEntryRemoval(listenMode, onEntryRemoval));
    }

    @Override
    public void registerOnClearEntries(@NonNull ListenMode listenMode, @NonNull OnClearEntries onClearEntries) {
        handleFailSafely(cache -> cache.registerOnClearEntries(listenMode, onClearEntries));
    }

    @Override
    public void registerOnDestroy(@NonNull ListenMode listenMode, @NonNull Runnable runnable) {
        handleFailSafely(cache -> cache.registerOnDestroy(listenMode, runnable));
    }

    @Override
    public String cacheName() {
        return this.cacheName;
    }

    @Override
    public boolean containsKey(@NonNull K k) {
        // Boolean.TRUE.equals maps the fail-safe null to false instead of throwing on unboxing.
        return Boolean.TRUE.equals(getFailSafely(cache -> cache.containsKey(k)));
    }

    @Override
    public CloseableIterator<Entry<K, V>> iterator() {
        // In fail-safe mode this yields an empty iterator whose close action does nothing.
        return tryGetFailSafely(ROCache::iterator).orElse(CloseableIterator.of(Collections.emptyIterator(), () -> {}));
    }

    @Override
    public void close() {
        // Goes through handleFailSafely, so in fail-safe mode close throws
        // UnsupportedOperationException unless CacheableEntityManager is on the stack.
        handleFailSafely(ROCache::close);
    }

    @Override
    public boolean isClosed() {
        return Boolean.TRUE.equals(getFailSafely(ROCache::isClosed));
    }

    @Override
    public Stats stats() {
        // May return null when the cache is unavailable in fail-safe mode.
        return getFailSafely(ROCache::stats);
    }

    @Override
    public void registerOnClose(@NonNull ListenMode listenMode, @NonNull Runnable runnable) {
        handleFailSafely(cache -> cache.registerOnClose(listenMode, runnable));
    }

    @Override
    public boolean isWrapperFor(Class<?> clazz) {
        // Passes both this wrapper and the resolved inner cache to Unwrap, so the check covers
        // both layers.
        return Boolean.TRUE.equals(getFailSafely(cache -> Unwrap.isWrapperFor(clazz, this, cache)));
    }

    @Override
    public <T> T unwrap(Class<T> clazz) {
        return getFailSafely(cache -> Unwrap.unwrap(clazz, this, cache));
    }


    private FailSafeCache(String cacheName, CacheManager actualCacheManager ,Predicate<Exception> isCacheAvailable, CC cacheOptions) {
        this.cacheName = cacheName;
        this.actualCacheManager = actualCacheManager;
        this.isCacheAvailable = isCacheAvailable;
        this.cacheOptions = cacheOptions;
    }

    /**
     * Builds the wrapper first, then asks the manager to create the cache up front through
     * executeSilently. Later operations still go through getOrCreateCache, so the cache is created
     * on demand if that early creation did not happen.
     */
    public static <K, V, CC extends CacheBaseOptions<K, V, CC>> FailSafeCache<K, V, CC> create(String cacheName, CacheManager actualCacheManager, Predicate<Exception> isCacheAvailable, CC cacheOptions) {
        FailSafeCache<K, V, CC> instance = new FailSafeCache<K, V, CC>(cacheName, actualCacheManager,isCacheAvailable,cacheOptions);
        CodeBlockExecutor.executeSilently((ThrowableSupplier) () -> actualCacheManager.createCache(cacheName, cacheOptions));
        return instance;
    }

}
