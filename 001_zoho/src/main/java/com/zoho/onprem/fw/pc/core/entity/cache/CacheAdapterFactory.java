/*
 * Single entry point for getting cache adapters while the implementations stay package-private:
 * one delegates to a PCCache, one is backed by an in-process map, and one stores nothing.
 */
package com.zoho.onprem.fw.pc.core.entity.cache;

import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import com.zoho.onprem.fw.pc.core.cache.PCCache;

import javax.annotation.Nonnull;

public class CacheAdapterFactory
{
	public static <K, V> CacheAdapter<K, V> createCacheAdapter(@Nonnull PCCache<K, V> pcCache) {
		return GenericCacheAdapter.create(pcCache);
	}

	public static <K, V> CacheAdapter<K, V> createLocalCacheAdapter() {
		return SimpleLocalCacheAdapter.create();
	}
	
	public static <K, V> CacheAdapter<K, V> createDummyCacheAdapter() {
		return DummyCacheAdapter.create();
	}
}
