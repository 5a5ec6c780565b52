// Stand-in for the outside toolkit's remote cache manager (com.zoho.toolkit.cache.remote.RemoteCacheManager): a
// manager whose caches live on the primary node, reached over the given gRPC channel.
package com.zoho.toolkit.cache.remote;

import com.zoho.toolkit.cache.CacheManager;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

public interface RemoteCacheManager extends CacheManager {

    static RemoteCacheManager newCentralizedCacheManagerToPrimary(GrpcChannel channel) {
        return new RemoteCacheManagerImpl(channel);
    }
}
