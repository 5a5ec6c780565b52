/*
 * Supplies gRPC services through the GrpcServiceBundle hook, but returns an immutable empty list,
 * so registering this bundle binds no services.
 */
package com.zoho.onprem.fw.pc.core.cache;

import com.zoho.onprem.fw.pc.core.components.grpc.GrpcServiceBundle;

import io.grpc.BindableService;

import java.util.List;
import java.util.logging.Logger;

public class RocksDBCacheServiceBundle implements GrpcServiceBundle {

    private static final Logger LOGGER = Logger.getLogger(RocksDBCacheServiceBundle.class.getName());

    @Override
    public List<BindableService> getServices() {
        return List.of();
    }
}
