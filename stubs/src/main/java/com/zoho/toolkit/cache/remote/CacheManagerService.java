// Stand-in for the outside toolkit's remote cache-manager service (com.zoho.toolkit.cache.remote.CacheManagerService):
// creates, closes and destroys caches of the manager by name, over gRPC.
package com.zoho.toolkit.cache.remote;

import com.zoho.toolkit.cache.Cache;
import com.zoho.toolkit.cache.CacheManager;

import io.grpc.BindableService;

import java.util.function.Function;

public final class CacheManagerService {

    static final String NAME = "toolkit.cache.CacheManagerService";

    private CacheManagerService() {
    }

    public static BindableService of(CacheManager manager, Function<String, ? extends Cache<?, ?>> create) {
        return RemoteCalls.service(NAME, call -> {
            String name = (String) call[1];
            switch ((String) call[0]) {
                case "create":
                    try {
                        create.apply(name);
                    } catch (IllegalStateException exists) {
                        // the cache is there already: the caller uses it
                    }
                    return null;
                case "close":
                    manager.closeCache(name);
                    return null;
                case "destroy":
                    manager.destroyCache(name);
                    return null;
                default:
                    throw new IllegalArgumentException("Unknown cache manager call " + call[0]);
            }
        });
    }
}
