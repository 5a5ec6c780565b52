/*
 * Names the JSON keys for gRPC entity fields and inherits the server keys.
 */
package com.zoho.onprem.fw.pc.core.components.general.config.entity;

import com.zoho.onprem.fw.pc.core.components.server.ServerJsonKeys;

public interface GrpcJsonKeys extends ServerJsonKeys {

    String GRPC_PORT = "grpcPort";
    String NODE_ID = "nodeId";
    String ACCESS_TOKEN = "accessToken";
    String USE_INTERCEPTOR = "useInterceptor";


}
