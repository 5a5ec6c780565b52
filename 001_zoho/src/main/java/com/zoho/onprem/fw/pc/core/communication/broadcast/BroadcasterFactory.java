/*
 * Singleton entry point for creating broadcasters: in-app ones here, and gRPC-based ones through
 * the inherited default methods. Each in-app call builds a new broadcaster with its own executor.
 */
package com.zoho.onprem.fw.pc.core.communication.broadcast;

import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.GrpcBroadcasterFactory;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

public class BroadcasterFactory implements GrpcBroadcasterFactory {
    private static final BroadcasterFactory INSTANCE = new BroadcasterFactory();

    public <ID extends Number, M> Broadcaster<ID, M> createInAppBroadcaster(@Nonnull Supplier<ID> nodeIdGetter) {
        return InAppBroadcaster.create(nodeIdGetter);
    }

    private BroadcasterFactory() {}

    public static BroadcasterFactory INSTANCE() {
        return INSTANCE;
    }
}
