// Stand-in for the outside toolkit's cache options base (com.zoho.toolkit.cache.CacheBaseOptions): the options of a
// kind of cache make the cache of that kind.
package com.zoho.toolkit.cache;

public abstract class CacheBaseOptions<K, V, CC extends CacheBaseOptions<K, V, CC>> {

    protected abstract Cache<K, V> newCache(String cacheName, CacheManager manager);
}
