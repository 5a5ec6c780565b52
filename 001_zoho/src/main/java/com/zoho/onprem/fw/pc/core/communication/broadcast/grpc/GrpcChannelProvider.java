/*
 * Pairs a peer node id with a supplier of the gRPC channel to that peer. GrpcBroadcaster calls the
 * supplier on every send to that peer and compares the id with the sender id to skip the sending
 * node.
 */
package com.zoho.onprem.fw.pc.core.communication.broadcast.grpc;

import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.util.function.Supplier;

public class GrpcChannelProvider<ID> {
    private final ID id;
    private final Supplier<GrpcChannel> grpcChannelSupplier;

    public ID getId() {
        return id;
    }

    public Supplier<GrpcChannel> getGrpcChannelSupplier() {
        return grpcChannelSupplier;
    }

    private GrpcChannelProvider(ID id, Supplier<GrpcChannel> grpcChannelSupplier) {
        this.id = id;
        this.grpcChannelSupplier = grpcChannelSupplier;
    }

    public static <ID> GrpcChannelProvider<ID> create(ID id, Supplier<GrpcChannel> grpcChannelSupplier){
        return new GrpcChannelProvider<>(id, grpcChannelSupplier);
    }
}
