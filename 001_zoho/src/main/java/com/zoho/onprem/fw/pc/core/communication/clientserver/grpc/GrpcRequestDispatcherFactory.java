package com.zoho.onprem.fw.pc.core.communication.clientserver.grpc;

import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestDispatcher;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * The default method lets RequestDispatcherFactory offer this without code of its own, while
 * GrpcRequestDispatcher stays package-private.
 */
public interface GrpcRequestDispatcherFactory {

    /**
     *
     * @param channelGetter A function which takes a Reciever param and responds with a grpc channel.
     * @param <RI> RecieverInfo
     * @return GrpcRequestDispatcher -> a request dispatcher that sends requests over the channel given by channelGetter
     */
    default <RI> RequestDispatcher<RI, PCRequest, PCResponse> createGrpcRequestDispatcher(@Nonnull Function<RI, GrpcChannel> channelGetter) {
        // Each call returns a new dispatcher, but processors added through any of them land in one
        // shared registry.
        return GrpcRequestDispatcher.create(channelGetter);
    }

}
