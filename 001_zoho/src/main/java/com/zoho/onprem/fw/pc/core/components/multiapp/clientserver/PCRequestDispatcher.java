/*
 * Gives one process-wide request dispatcher for application nodes by wrapping a gRPC dispatcher
 * built by the communication API's factory. Each node ID is mapped to its gRPC channel through
 * AppGrpcChannelManager when a request needs it. Sending, registering and removing processors are
 * all forwarded unchanged to that delegate.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.clientserver;

import com.zoho.onprem.fw.pc.core.communication.PCCommunicationAPI;
import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestDispatcher;
import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestProcessor;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.multiapp.grpc.AppGrpcChannelManager;

import javax.annotation.Nonnull;

public class PCRequestDispatcher implements RequestDispatcher<Long,PCRequest,PCResponse> {

    /**
     * Built during class initialisation, so the communication API must be usable the first time
     * this class is touched.
     */
    private static final PCRequestDispatcher INSTANCE = new PCRequestDispatcher();

    private final RequestDispatcher<Long,PCRequest,PCResponse> requestDispatcher;

    private PCRequestDispatcher() {
        // The lambda only stores how to find a channel; the channel manager is consulted when the
        // delegate resolves a node, not here.
        requestDispatcher = PCCommunicationAPI.INSTANCE().getRequestDispatcherFactory()
                .createGrpcRequestDispatcher(node -> AppGrpcChannelManager.getInstance().get(node));
    }

    @Override
    public @Nonnull PCResponse sendReq(@Nonnull Long nodeID, @Nonnull PCRequest grpcRequest) throws Exception {
        return requestDispatcher.sendReq(nodeID,grpcRequest);
    }

    @Override
    public void addRequestProcessor(@Nonnull String service, @Nonnull RequestProcessor<PCRequest, PCResponse> requestProcessor) throws Exception {
        requestDispatcher.addRequestProcessor(service,requestProcessor);
    }

    @Override
    public void removeRequestProcessor(@Nonnull String service) {
        requestDispatcher.removeRequestProcessor(service);
    }

    public static PCRequestDispatcher INSTANCE() {
        return INSTANCE;
    }
}
