/*
 * Base settings: the broadcaster name, which keys the executor and the service registry, and the
 * node id supplier. Neither may be null.
 */
package com.zoho.onprem.fw.pc.core.communication.broadcast.grpc;

import java.util.function.Supplier;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

@SuperBuilder(builderMethodName = "baseConfigBuilder")
@Getter
public class GrpcBroadcasterBaseConfig<ID extends Number> {
    @NonNull
    private final String broadcasterName;

    @NonNull
    private final Supplier<ID> nodeIdGetter;
}
