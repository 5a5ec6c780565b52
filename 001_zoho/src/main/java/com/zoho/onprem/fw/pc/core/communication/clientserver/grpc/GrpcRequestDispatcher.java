/*
 * Client half of the gRPC messaging: sendReq resolves the receiver to a channel through the
 * supplied function and makes one blocking onMessage call. Processor registration is delegated to
 * the static registry in GrpcRequestDispatcherService, so every dispatcher instance shares the
 * same processors, keyed by the service name that incoming requests carry.
 */
package com.zoho.onprem.fw.pc.core.communication.clientserver.grpc;

import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestDispatcher;
import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestProcessor;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCDefaultServiceGrpc;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.service.DefaultServiceGrpcImpl;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.util.function.Function;

import javax.annotation.Nonnull;

class GrpcRequestDispatcher<RI> extends DefaultServiceGrpcImpl implements RequestDispatcher<RI, PCRequest, PCResponse> {
    /**
     * Applied on every send; it alone decides which server a receiver maps to.
     */
    private final Function<RI, GrpcChannel> channelGetter;

    private GrpcRequestDispatcher(Function<RI, GrpcChannel> channelGetter) {
        this.channelGetter = channelGetter;
    }

    static <RI> GrpcRequestDispatcher<RI> create(Function<RI, GrpcChannel> channelGetter) {
        return new GrpcRequestDispatcher<>(channelGetter);
    }

    @Override
    @Nonnull
    public PCResponse sendReq(@Nonnull RI recieverInfo, @Nonnull PCRequest request) {
        // A new blocking stub is built per call, so the method waits for the remote response, and
        // gRPC failures surface as unchecked exceptions from the stub.
        PCDefaultServiceGrpc.PCDefaultServiceBlockingStub stub = channelGetter.apply(recieverInfo)
                .newStub(PCDefaultServiceGrpc::newBlockingStub);
        return stub.onMessage(request);
    }

    @Override
    public void addRequestProcessor(@Nonnull String nameSpace, @Nonnull RequestProcessor<PCRequest, PCResponse> requestProcessor) throws Exception {
        GrpcRequestDispatcherService.addRequestProcessor(nameSpace, requestProcessor);
    }

    @Override
    public void removeRequestProcessor(@Nonnull String nameSpace) {
        GrpcRequestDispatcherService.removeRequestProcessor(nameSpace);
    }
}
