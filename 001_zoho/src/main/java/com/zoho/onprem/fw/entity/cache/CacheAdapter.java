/*
 * Key-value cache contract for storing, looking up, bulk fetching, removing, testing membership,
 * listing keys and iterating entries, with every key argument marked non-null.
 */
package com.zoho.onprem.fw.entity.cache;

import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

public interface CacheAdapter<K, V> {

	void put(@Nonnull K key, @Nonnull V value);

	V get(@Nonnull K key);

	Map<K, V> getAll(@Nonnull Set<K> keys);

	void remove(@Nonnull K key);

	void removeAll(@Nonnull Set<K> keys);

	boolean containsKey(@Nonnull K key);

	@Nonnull Set<K> keys();

	void forEach(@Nonnull BiConsumer<K, V> action);

	void clear();

}
