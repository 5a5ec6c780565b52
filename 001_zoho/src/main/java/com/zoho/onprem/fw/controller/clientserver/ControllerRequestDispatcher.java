/*
 * Sends controller requests to other nodes over gRPC. Each RequestDispatcher call is passed to one
 * dispatcher built by the communication API's factory. The factory is given a lookup that maps a
 * node id to a channel held by ControllerGrpcChannelManager. One shared instance exists, created
 * when the class initializes.
 */
package com.zoho.onprem.fw.controller.clientserver;

import com.zoho.onprem.fw.controller.grpc.ControllerGrpcChannelManager;
import com.zoho.onprem.fw.pc.core.communication.PCCommunicationAPI;
import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestDispatcher;
import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestProcessor;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;

import javax.annotation.Nonnull;

public class ControllerRequestDispatcher implements RequestDispatcher<Long, PCRequest, PCResponse> {
    
    private final RequestDispatcher<Long, PCRequest, PCResponse> requestDispatcher;
    
    private ControllerRequestDispatcher() {
        
        // The lambda does not query ControllerGrpcChannelManager until the built dispatcher calls
        // it, so building this dispatcher does not need any node channel yet.
        requestDispatcher = PCCommunicationAPI.INSTANCE()
                .getRequestDispatcherFactory()
                .createGrpcRequestDispatcher(nodeId ->
                        ControllerGrpcChannelManager.INSTANCE().get(nodeId));
    }
    
    @Nonnull
    @Override
    public PCResponse sendReq(@Nonnull Long receiverId, @Nonnull PCRequest request) throws Exception {
        // The receiver id is the node id handed to the channel lookup, and exceptions from the
        // delegate reach the caller unchanged.
        return requestDispatcher.sendReq(receiverId, request);
    }
    
    @Override
    public void addRequestProcessor(@Nonnull String serviceName, @Nonnull RequestProcessor<PCRequest, PCResponse> requestProcessor) throws Exception {
        requestDispatcher.addRequestProcessor(serviceName, requestProcessor);
    }
    
    @Override
    public void removeRequestProcessor(@Nonnull String serviceName) {
        requestDispatcher.removeRequestProcessor(serviceName);
    }
    
    //region Singleton
    
    private static final ControllerRequestDispatcher INSTANCE = new ControllerRequestDispatcher();
    
    /**
     * Eager singleton, so the factory call in the constructor runs once, on first use of the
     * class.
     */
    public static ControllerRequestDispatcher INSTANCE() {
        return INSTANCE;
    }
    
    //endregion
}
