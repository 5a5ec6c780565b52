/*
 * Receives broadcast calls from other nodes over gRPC. Each call goes to the local GrpcBroadcaster
 * registered under the name in the request, which delivers it to its local subscribers.
 * Registration happens in GrpcBroadcaster.create.
 */
package com.zoho.onprem.fw.pc.core.communication.broadcast.grpc;

import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.io.BroadcastMessage;
import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.io.BroadcastResponse;
import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.io.PCBroadcastServiceGrpc;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import io.grpc.stub.StreamObserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

public class GrpcBroadcastService extends PCBroadcastServiceGrpc.PCBroadcastServiceImplBase {
    /**
     * Static, so every service instance sees the same registry. A later registration under the
     * same name replaces the earlier broadcaster.
     */
    private static final Map<String, GrpcBroadcaster<?,?>> BROADCASTER_MAP = new ConcurrentHashMap<>();

    @Override

    public void broadcast(BroadcastMessage request, StreamObserver<BroadcastResponse> responseObserver) {

        try {
            NullSafeExecutor.acceptIfPresent(request.getBroadcastName(), (broadcastName) -> {
                // A name with no registered broadcaster is skipped, and the call still completes
                // normally.
                if (BROADCASTER_MAP.containsKey(broadcastName)) {
                    BROADCASTER_MAP.get(broadcastName).publish(request.getChannelName(), request.getSenderId(), request.getMessage());
                }
            });
        }
        catch (Exception exception) {
            // An exception from lookup or delivery is returned as the call's error, and no
            // response message is sent.
            responseObserver.onError(exception);
            return;
        }
        // A unary call that completes without an answer ends as an error at the caller
        responseObserver.onNext(BroadcastResponse.getDefaultInstance());
        responseObserver.onCompleted();
    }

    static void registerBroadcaster(@Nonnull String broadcasterName, @Nonnull GrpcBroadcaster<?,?> broadcaster) {
        BROADCASTER_MAP.put(broadcasterName, broadcaster);
    }
}
