// Stand-in for the outside toolkit's remote cache options (com.zoho.toolkit.cache.remote.RemoteCacheOptions): the
// marshallers of a cache kept by the primary node and reached over gRPC.
package com.zoho.toolkit.cache.remote;

import com.zoho.toolkit.cache.Cache;
import com.zoho.toolkit.cache.CacheBaseOptions;
import com.zoho.toolkit.cache.CacheManager;
import com.zoho.toolkit.marshaller.BinaryMarshaller;

public final class RemoteCacheOptions<K, V> extends CacheBaseOptions<K, V, RemoteCacheOptions<K, V>> {

    private BinaryMarshaller<K> keyMarshaller;
    private BinaryMarshaller<V> valueMarshaller;

    private RemoteCacheOptions() {
    }

    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    @Override
    protected Cache<K, V> newCache(String cacheName, CacheManager manager) {
        throw new IllegalArgumentException("A remote cache is made by a remote cache manager");
    }

    Cache<K, V> create(String cacheName, RemoteCacheManagerImpl manager) {
        return RemoteCache.create(manager.rawCache(cacheName), keyMarshaller, valueMarshaller);
    }

    /** Setting a marshaller gives the builder the marshaller's type. */
    public static final class Builder<K, V> {
        private final RemoteCacheOptions<K, V> options = new RemoteCacheOptions<>();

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

        public RemoteCacheOptions<K, V> build() {
            return options;
        }
    }
}
