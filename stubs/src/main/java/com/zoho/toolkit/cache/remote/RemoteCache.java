// Stand-in for the outside toolkit's typed view of a raw byte cache (com.zoho.toolkit.cache.remote.RemoteCache): keys
// and values turned to bytes and back by the marshallers.
package com.zoho.toolkit.cache.remote;

import com.zoho.toolkit.cache.AbstractCache;
import com.zoho.toolkit.cache.Cache;
import com.zoho.toolkit.cache.Entry;
import com.zoho.toolkit.marshaller.BinaryMarshaller;

import java.util.List;
import java.util.stream.Collectors;

public final class RemoteCache {

    private RemoteCache() {
    }

    public static <K, V> Cache<K, V> create(Cache<byte[], byte[]> raw, BinaryMarshaller<K> keys, BinaryMarshaller<V> values) {
        return new AbstractCache<K, V>(raw.cacheName(), false, raw::close) {
            @Override
            protected V read(K key) {
                byte[] value = raw.get(keys.toBytes(key));
                return value == null ? null : values.parseBytes(value);
            }

            @Override
            protected void write(K key, V value) {
                raw.put(keys.toBytes(key), values.toBytes(value));
            }

            @Override
            protected void delete(K key) {
                raw.remove(keys.toBytes(key));
            }

            @Override
            protected void deleteAll() {
                raw.clear();
            }

            @Override
            protected List<Entry<K, V>> entries() {
                return raw.stream().map(e -> Entry.of(keys.parseBytes(e.key()), values.parseBytes(e.value()))).collect(Collectors.toList());
            }

            @Override
            protected void dropStorage() {
                raw.destroy();
            }
        };
    }
}
