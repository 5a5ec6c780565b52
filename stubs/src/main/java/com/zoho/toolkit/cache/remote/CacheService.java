// Stand-in for the outside toolkit's remote raw-cache service (com.zoho.toolkit.cache.remote.CacheService): get, put,
// remove, clear and list of the byte caches the function hands out by name, over gRPC.
package com.zoho.toolkit.cache.remote;

import com.zoho.toolkit.cache.Cache;

import io.grpc.BindableService;

import java.util.ArrayList;
import java.util.function.Function;

public final class CacheService {

    static final String NAME = "toolkit.cache.RawCacheService";

    private CacheService() {
    }

    public static BindableService rawCacheOf(Function<String, Cache<byte[], byte[]>> caches) {
        return RemoteCalls.service(NAME, call -> {
            Cache<byte[], byte[]> cache = caches.apply((String) call[1]);
            switch ((String) call[0]) {
                case "get":
                    return cache.get((byte[]) call[2]);
                case "put":
                    cache.put((byte[]) call[2], (byte[]) call[3]);
                    return null;
                case "remove":
                    cache.remove((byte[]) call[2]);
                    return null;
                case "clear":
                    cache.clear();
                    return null;
                case "entries":
                    ArrayList<byte[][]> entries = new ArrayList<>();
                    cache.stream().forEach(e -> entries.add(new byte[][]{e.key(), e.value()}));
                    return entries;
                default:
                    throw new IllegalArgumentException("Unknown cache call " + call[0]);
            }
        });
    }

}
