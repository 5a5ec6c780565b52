// Part of the stand-in for the outside toolkit's remote cache manager (com.zoho.toolkit.cache.remote): each cache asks
// the primary's CacheManagerService to make it, then reads and writes through its CacheService.
package com.zoho.toolkit.cache.remote;

import com.zoho.toolkit.cache.AbstractCache;
import com.zoho.toolkit.cache.Cache;
import com.zoho.toolkit.cache.CacheBaseOptions;
import com.zoho.toolkit.cache.CacheManager;
import com.zoho.toolkit.cache.Entry;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

final class RemoteCacheManagerImpl implements RemoteCacheManager {

    private final GrpcChannel channel;
    private final CacheManager local = CacheManager.newInstance();
    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    RemoteCacheManagerImpl(GrpcChannel channel) {
        this.channel = channel;
    }

    Cache<byte[], byte[]> rawCache(String cacheName) {
        RemoteCalls.call(channel, CacheManagerService.NAME, "create", cacheName);
        return new AbstractCache<byte[], byte[]>(cacheName, false, () -> { }) {
            @Override
            protected byte[] read(byte[] key) {
                return RemoteCalls.call(channel, CacheService.NAME, "get", cacheName, key);
            }

            @Override
            protected void write(byte[] key, byte[] value) {
                RemoteCalls.call(channel, CacheService.NAME, "put", cacheName, key, value);
            }

            @Override
            protected void delete(byte[] key) {
                RemoteCalls.call(channel, CacheService.NAME, "remove", cacheName, key);
            }

            @Override
            protected void deleteAll() {
                RemoteCalls.call(channel, CacheService.NAME, "clear", cacheName);
            }

            @Override
            protected List<Entry<byte[], byte[]>> entries() {
                List<Entry<byte[], byte[]>> entries = new ArrayList<>();
                List<byte[][]> pairs = RemoteCalls.call(channel, CacheService.NAME, "entries", cacheName);
                pairs.forEach(pair -> entries.add(Entry.of(pair[0], pair[1])));
                return entries;
            }

            @Override
            protected void dropStorage() {
                RemoteCalls.call(channel, CacheManagerService.NAME, "destroy", cacheName);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <K, V, C extends Cache<K, V>, CC extends CacheBaseOptions<K, V, CC>> C createCache(String cacheName, CC options) {
        if (caches.containsKey(cacheName)) {
            throw new IllegalStateException("A cache named " + cacheName + " exists already");
        }
        C cache = options instanceof RemoteCacheOptions
                ? (C) ((RemoteCacheOptions<K, V>) options).create(cacheName, this) : local.createCache(cacheName, options);
        caches.put(cacheName, cache);
        return cache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <K, V, C extends Cache<K, V>, CC extends CacheBaseOptions<K, V, CC>> C getOrCreateCache(String cacheName, Function<String, CC> options) {
        Cache<?, ?> cache = caches.get(cacheName);
        return cache != null ? (C) cache : createCache(cacheName, options.apply(cacheName));
    }

    @Override
    public void closeCache(String cacheName) {
        caches.remove(cacheName);
        local.closeCache(cacheName);
    }

    @Override
    public void destroyCache(String cacheName) {
        caches.remove(cacheName);
        local.destroyCache(cacheName);
    }

    @Override
    public void close() {
        caches.clear();
        local.close();
    }
}
