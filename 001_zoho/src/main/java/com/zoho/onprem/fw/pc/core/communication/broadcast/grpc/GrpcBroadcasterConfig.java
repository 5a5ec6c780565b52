/*
 * Adds the peer list supplier, read on every publish, and the Class objects that the incoming
 * message and sender id are unpacked to. All three are required.
 */
package com.zoho.onprem.fw.pc.core.communication.broadcast.grpc;

import java.util.List;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
public class GrpcBroadcasterConfig<ID extends Number, M> extends GrpcBroadcasterBaseConfig<ID> {
    @NonNull
    private final Supplier<List<GrpcChannelProvider<ID>>> channelProviders;

    @NonNull
    private final Class<M> messageClassType;

    @NonNull
    private final Class<ID> idClassType;
}
