// Stand-in for the outside toolkit's persistable cache options (com.zoho.toolkit.cache.rocks.RocksPooledCacheOptions):
// a cache whose entries live in a RocksDB column, keys and values turned to bytes by the marshallers; what is put
// stays after the pool is closed and reopened.
package com.zoho.toolkit.cache.rocks;

import com.zoho.toolkit.cache.AbstractCache;
import com.zoho.toolkit.cache.Cache;
import com.zoho.toolkit.cache.CacheBaseOptions;
import com.zoho.toolkit.cache.CacheManager;
import com.zoho.toolkit.cache.Entry;
import com.zoho.toolkit.marshaller.BinaryMarshaller;
import com.zoho.toolkit.rocksdb.RocksColumn;

import java.util.ArrayList;
import java.util.List;

public final class RocksPooledCacheOptions<K, V> extends CacheBaseOptions<K, V, RocksPooledCacheOptions<K, V>> {

    private BinaryMarshaller<K> keyMarshaller;
    private BinaryMarshaller<V> valueMarshaller;
    private RocksPoolCacheBridge bridge;

    private RocksPooledCacheOptions() {
    }

    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    @Override
    protected Cache<K, V> newCache(String cacheName, CacheManager manager) {
        RocksColumn column = bridge.column(cacheName);
        return new AbstractCache<K, V>(cacheName, false, () -> manager.closeCache(cacheName)) {
            @Override
            protected V read(K key) {
                byte[] value = column.get(keyMarshaller.toBytes(key));
                return value == null ? null : valueMarshaller.parseBytes(value);
            }

            @Override
            protected void write(K key, V value) {
                column.put(keyMarshaller.toBytes(key), valueMarshaller.toBytes(value));
            }

            @Override
            protected void delete(K key) {
                column.delete(keyMarshaller.toBytes(key));
            }

            @Override
            protected void deleteAll() {
                column.clear();
            }

            @Override
            protected List<Entry<K, V>> entries() {
                List<Entry<K, V>> entries = new ArrayList<>();
                column.forEach((key, value) -> entries.add(Entry.of(keyMarshaller.parseBytes(key), valueMarshaller.parseBytes(value))));
                return entries;
            }

            @Override
            protected void dropStorage() {
                bridge.destroy(cacheName);
            }
        };
    }

    /** Setting a marshaller gives the builder the marshaller's type. */
    public static final class Builder<K, V> {
        private final RocksPooledCacheOptions<K, V> options = new RocksPooledCacheOptions<>();

        @SuppressWarnings("unchecked")
        public <NK> Builder<NK, V> keyMarshaller(BinaryMarshaller<NK> marshaller) {
            Builder<NK, V> self = (Builder<NK, V>) this;
            self.options.keyMarshaller = marshaller;
            return self;
        }

        @SuppressWarnings("unchecked")
        public <NV> Builder<K, NV> valueMarshaller(BinaryMarshaller<NV> marshaller) {
            Builder<K, NV> self = (Builder<K, NV>) this;
            self.options.valueMarshaller = marshaller;
            return self;
        }

        public Builder<K, V> rocksPoolCacheBridge(RocksPoolCacheBridge bridge) {
            options.bridge = bridge;
            return this;
        }

        public RocksPooledCacheOptions<K, V> build() {
            if (options.keyMarshaller == null || options.valueMarshaller == null || options.bridge == null) {
                throw new IllegalArgumentException("key and value marshallers and a RocksDB pool bridge are required");
            }
            return options;
        }
    }
}
