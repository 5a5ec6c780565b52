/*
 * Adapts a PCCache to CacheAdapter, passing writes, removals, containment checks and clear
 * straight through. Reads go through getAll, which fetches in one getAllAsMap call and drops
 * entries whose value is null, so a null value reads as a miss. keys and forEach walk the cache's
 * entry stream.
 */
package com.zoho.onprem.fw.pc.core.entity.cache;

import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import com.zoho.toolkit.cache.Entry;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

class GenericCacheAdapter<K, V> implements CacheAdapter<K, V>
{
	private final PCCache<K, V> pcCache;
	
	@Override
	public void put(@Nonnull K key, @Nonnull V value) {
		pcCache.put(key, value);
	}

	@Override
	public V get(@Nonnull K key) {
		// Set.of throws NullPointerException on a null key; a key that is absent or has a null
		// value yields an empty map and so null.
		Map<K, V> keyValueMap = getAll(Set.of(key));
		return keyValueMap.isEmpty() ? null : keyValueMap.get(key);
	}
	
	public Map<K, V> getAll(@Nonnull Set<K> keys) {
		Map<K, V> resultMap = new HashMap<>();
		// An empty input skips the cache call and returns an empty map. Example: keys {a, b}, with
		// the cache holding a→1 and b→null, gives {a=1}.
		Set<K> missingKeys = new HashSet<>(keys);
		if (!missingKeys.isEmpty()) {
			Map<K, V> fetchedValues = pcCache.getAllAsMap(missingKeys);
			fetchedValues.entrySet().stream()
					.filter(entry -> Objects.nonNull(entry.getValue()))
					.forEach(entry -> resultMap.put(entry.getKey(), entry.getValue()));
		}
		return resultMap;
	}

	@Override
	public void remove(@Nonnull K key) {
		pcCache.remove(key);
	}
	
	public void removeAll(@Nonnull Set<K> keys) {
		pcCache.removeAll(keys);
	}

	@Override
	public boolean containsKey(@Nonnull K key) {
		return pcCache.containsKey(key);
	}
	
	@Override
	@Nonnull
	public Set<K> keys() {
		// An unmodifiable snapshot built at call time, not a live view.
		return Collections.unmodifiableSet(pcCache.stream().map(Entry::key).collect(Collectors.toSet()));
	}
	
	public void forEach(@Nonnull BiConsumer<K, V> consumer) {
		pcCache.stream().forEach(kvEntry -> consumer.accept(kvEntry.key(), kvEntry.value()));
	}
	
	public void clear() {
		pcCache.clear();
	}
	
	private GenericCacheAdapter(PCCache<K, V> pcCache) {
		this.pcCache = pcCache;
	}
	
	static <K, V> GenericCacheAdapter<K, V> create(PCCache<K, V> pcCache) {
		return new GenericCacheAdapter<>(pcCache);
	}
}
