/*
 * Wraps a toolkit Cache and forwards every operation to it unchanged, so this class adds the
 * PCCache type without state or behaviour of its own. Reads, writes, listener registration,
 * iteration, stats and lifecycle calls all reach the one inner cache, which therefore decides
 * thread safety, null handling and what happens after close or destroy.
 */
package com.zoho.onprem.fw.pc.core.cache;

import com.zoho.toolkit.cache.Cache;
import com.zoho.toolkit.cache.Entry;
import com.zoho.toolkit.cache.Stats;
import com.zoho.toolkit.cache.listeners.ListenMode;
import com.zoho.toolkit.cache.listeners.OnClearEntries;
import com.zoho.toolkit.cache.listeners.OnEntryAddition;
import com.zoho.toolkit.cache.listeners.OnEntryRemoval;
import com.zoho.toolkit.commons.CloseableIterator;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

class PCCacheImpl<K, V> implements PCCache<K, V> {

    private final Cache<K, V> cache;

    /**
     * Private so that wrappers are made only through createCache within this package.
     */
    private PCCacheImpl(Cache<K, V> cache) {
        this.cache = cache;
    }

    /**
     * Each call builds a fresh wrapper; wrapping the same cache twice gives two wrappers over the
     * same data.
     */
    static <K, V> PCCacheImpl<K, V> createCache(Cache<K, V> cache) {
        return new PCCacheImpl<>(cache);
    }

    @Override
    public void put(@Nonnull K key, @Nonnull V value) {
        cache.put(key, value);
    }

    @Override
    public void putAll(@Nonnull Map<? extends K, ? extends V> keyValuePairs) {
        cache.putAll(keyValuePairs);
    }

    @Override
    public void remove(@Nonnull K key) {
        cache.remove(key);
    }

    @Override
    public void removeAll(@Nonnull Set<? extends K> keySet) {
        cache.removeAll(keySet);
    }

    @Override
    public void clear() {
        cache.clear();
    }

    @Override
    public void destroy() {
        cache.destroy();
    }

    /**
     * Listeners are attached to the inner cache, so any event they receive comes from it,
     * including changes made through other handles to that same cache.
     */
    @Override
    public void registerOnEntryAddition(@Nonnull ListenMode listenMode,
                                        @Nonnull OnEntryAddition<? super K, ? super V> onEntryAddition) {
        cache.registerOnEntryAddition(listenMode, onEntryAddition);
    }

    @Override
    public void registerOnEntryRemoval(@Nonnull ListenMode listenMode,
                                       @Nonnull OnEntryRemoval<? super K> onEntryRemoval) {
        cache.registerOnEntryRemoval(listenMode, onEntryRemoval);
    }

    @Override
    public void registerOnClearEntries(@Nonnull ListenMode listenMode, @Nonnull OnClearEntries onClearEntries) {
        cache.registerOnClearEntries(listenMode, onClearEntries);
    }

    @Override
    public void registerOnDestroy(@Nonnull ListenMode listenMode, @Nonnull Runnable runnable) {
        cache.registerOnDestroy(listenMode, runnable);
    }

    @Override
    public String cacheName() {
        return cache.cacheName();
    }

    @Override
    public V get(@Nonnull K key) {
        return cache.get(key);
    }

    @Override
    public Map<K, V> getAllAsMap(@Nonnull Set<? extends K> keySet) {
        return cache.getAllAsMap(keySet);
    }

    @Override
    public List<V> getAllAsList(@Nonnull List<? extends K> keyList) {
        return cache.getAllAsList(keyList);
    }

    @Override
    public boolean containsKey(@Nonnull K key) {
        return cache.containsKey(key);
    }

    /**
     * Iterators and streams come straight from the inner cache; callers close the returned
     * CloseableIterator as that type requires.
     */
    @Override
    public CloseableIterator<Entry<K, V>> iterator() {
        return cache.iterator();
    }

    @Override
    public Stream<Entry<K, V>> stream() {
        return cache.stream();
    }

    @Override
    public void close() {
        cache.close();
    }

    @Override
    public boolean isClosed() {
        return cache.isClosed();
    }

    @Override
    public Stats stats() {
        return cache.stats();
    }

    @Override
    public void registerOnClose(@Nonnull ListenMode listenMode, @Nonnull Runnable runnable) {
        cache.registerOnClose(listenMode, runnable);
    }

    /**
     * isWrapperFor and unwrap ask the inner cache, so the answer reflects what it wraps and this
     * wrapper's own class is not checked.
     */
    @Override
    public boolean isWrapperFor(Class<?> aClass) {
        return cache.isWrapperFor(aClass);
    }

    @Override
    public <T> T unwrap(Class<T> aClass) {
        return cache.unwrap(aClass);
    }
}
