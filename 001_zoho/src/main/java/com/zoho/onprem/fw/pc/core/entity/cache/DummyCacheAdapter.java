/*
 * A cache adapter that discards every write and reports every lookup as a miss, so code written
 * against CacheAdapter can run with caching turned off. Writes, removals, clear and forEach do
 * nothing.
 */
package com.zoho.onprem.fw.pc.core.entity.cache;

import com.zoho.onprem.fw.entity.cache.CacheAdapter;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

class DummyCacheAdapter<K, V> implements CacheAdapter<K, V>
{
	@Override
	public void put(@Nonnull K key, @Nonnull V value) {
		// do nothing
	}

	@Override
	public V get(@Nonnull K key) {
		return null;
	}

	public Map<K, V> getAll(@Nonnull Set<K> keys) {
		// Map.of() is immutable, so a caller that adds to the returned map gets
		// UnsupportedOperationException.
		return Map.of();
	}

	@Override
	public void remove(@Nonnull K key) {
		// do nothing
	}
	
	public void removeAll(@Nonnull Set<K> keys) {
		// do nothing
	}

	@Override
	public boolean containsKey(@Nonnull K key) {
		return false;
	}

	@Override
	@Nonnull
	public Set<K> keys() {
		return Collections.emptySet();
	}

	public void forEach(@Nonnull BiConsumer<K, V> consumer) {
		// do nothing
	}

	public void clear() {
		// do nothing
	}
	
	private DummyCacheAdapter() {}
	
	static <K, V> DummyCacheAdapter<K, V> create() {
		return new DummyCacheAdapter<>();
	}
}
