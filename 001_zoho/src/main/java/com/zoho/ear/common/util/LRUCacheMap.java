package com.zoho.ear.common.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A thread-safe cache kept in access order. When it holds maxEntries entries, the next put first
 * evicts the evictionBatchSize least recently used ones. An entry older than the validity period
 * counts as absent and is dropped when it is looked up.
 */
public class LRUCacheMap<K, V> {

	private final int maxEntries;
	private final int evictionBatchSize;
	private final long validityMillis;
	private final LinkedHashMap<K, Entry<V>> map = new LinkedHashMap<>(16, 0.75f, true);

	private static class Entry<V> {
		final V value;
		final long createdTime = System.currentTimeMillis();

		Entry(V value) {
			this.value = value;
		}
	}

	public LRUCacheMap(int maxEntries, int evictionBatchSize, long validity, TimeUnit unit) {
		this.maxEntries = maxEntries;
		this.evictionBatchSize = Math.max(1, evictionBatchSize);
		this.validityMillis = unit.toMillis(validity);
	}

	public synchronized boolean containsKey(K key) {
		return live(key) != null;
	}

	public synchronized V get(K key) {
		Entry<V> entry = live(key);
		return entry == null ? null : entry.value;
	}

	public synchronized void put(K key, V value) {
		if (!map.containsKey(key) && map.size() >= maxEntries) {
			Iterator<K> eldest = map.keySet().iterator();
			for (int i = 0; i < evictionBatchSize && eldest.hasNext(); i++) {
				eldest.next();
				eldest.remove();
			}
		}
		map.put(key, new Entry<>(value));
	}

	public synchronized V remove(K key) {
		Entry<V> entry = map.remove(key);
		return entry == null ? null : entry.value;
	}

	/** When the entry was put, in epoch milliseconds; 0 when absent. */
	public synchronized long getCreatedTime(K key) {
		Entry<V> entry = live(key);
		return entry == null ? 0 : entry.createdTime;
	}

	private Entry<V> live(K key) {
		Entry<V> entry = map.get(key);
		if (entry != null && System.currentTimeMillis() - entry.createdTime > validityMillis) {
			map.remove(key);
			return null;
		}
		return entry;
	}
}
