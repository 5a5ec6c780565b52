package com.zoho.onprem.fw.pc.core.components.grpc.server.service;

import com.zoho.onprem.fw.pc.core.components.grpc.server.service.io.GrpcHealthServiceGrpc;
import com.zoho.onprem.fw.pc.core.components.grpc.server.service.io.PingRequest;
import com.zoho.onprem.fw.pc.core.components.grpc.server.service.io.PingResponse;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;

import io.grpc.stub.StreamObserver;

/**
 * Health service every gRPC server of the platform offers: a ping answers "status" = true while the server takes
 * calls. Peers use it to tell whether a channel is usable.
 */
public class GrpcHealthCheckerService extends GrpcHealthServiceGrpc.GrpcHealthServiceImplBase {

    private static final GrpcHealthCheckerService INSTANCE = new GrpcHealthCheckerService();

    private GrpcHealthCheckerService() {
    }

    @Override
    public void ping(PingRequest request, StreamObserver<PingResponse> responseObserver) {
        responseObserver.onNext(PingResponse.newBuilder().putRespBody("status", GrpcUtil.packAsAny(Boolean.TRUE)).build());
        responseObserver.onCompleted();
    }

    public static GrpcHealthCheckerService INSTANCE() {
        return INSTANCE;
    }
}
