/*
 * Keeps entries in a ConcurrentHashMap owned by this adapter, so the cache exists only within this
 * instance in this process. Lookups read the map directly, and getAll adds only the keys that have
 * a value.
 */
package com.zoho.onprem.fw.pc.core.entity.cache;

import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

class SimpleLocalCacheAdapter<K, V> implements CacheAdapter<K, V>
{
	/**
	 * ConcurrentHashMap rejects null keys and values, so put, get, remove or containsKey called
	 * with null throws NullPointerException.
	 */
	private final Map<K, V> localMap = new ConcurrentHashMap<>();
	
	@Override
	public void put(@Nonnull K key, @Nonnull V value) {
		localMap.put(key, value);
	}

	@Override
	public V get(@Nonnull K key) {
		return localMap.get(key);
	}

	public Map<K, V> getAll(@Nonnull Set<K> keys) {
		Map<K, V> resultMap = new HashMap<>();
		keys.forEach(key -> NullSafeExecutor.acceptIfPresent(localMap.get(key), value -> resultMap.put(key, value)));
		return resultMap;
	}

	@Override
	public void remove(@Nonnull K key) {
		localMap.remove(key);
	}
	
	public void removeAll(@Nonnull Set<K> keys) {
		// Removing through the key-set view deletes the matching entries; keys that are not
		// present are ignored.
		localMap.keySet().removeAll(keys);
	}

	@Override
	public boolean containsKey(@Nonnull K key) {
		return localMap.containsKey(key);
	}

	@Override
	@Nonnull
	public Set<K> keys() {
		// A read-only but live view: later puts and removals show through it.
		return Collections.unmodifiableSet(localMap.keySet());
	}

	public void forEach(@Nonnull BiConsumer<K, V> consumer) {
		localMap.forEach(consumer);
	}

	public void clear() {
		localMap.clear();
	}
	
	private SimpleLocalCacheAdapter() {}
	
	static <K, V> SimpleLocalCacheAdapter<K, V> create() {
		return new SimpleLocalCacheAdapter<>();
	}
}
