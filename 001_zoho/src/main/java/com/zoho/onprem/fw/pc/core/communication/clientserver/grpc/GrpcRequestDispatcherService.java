/*
 * Server half of the messaging: process routes each incoming PCRequest to the RequestProcessor
 * registered under its serviceName and returns that processor's response. Registrations live in
 * one static concurrent map shared by every instance and by GrpcRequestDispatcher, so a processor
 * must be added before requests for its name arrive.
 */
package com.zoho.onprem.fw.pc.core.communication.clientserver.grpc;

import com.zoho.onprem.fw.pc.common.errorcode.PCException;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestProcessor;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.service.DefaultServiceGrpcImpl;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * This class indicates that this instance can listens to request from other servers or other Managed Instances.
 * And processes it and sends response back.
 */
public class GrpcRequestDispatcherService extends DefaultServiceGrpcImpl {

    /**
     * ConcurrentHashMap rejects null keys, so a null service name throws NullPointerException on
     * add, remove or lookup.
     */
    private static final Map<String, RequestProcessor<PCRequest, PCResponse>> SERVICE_VS_RPS = new ConcurrentHashMap<>();
    private static final Logger LOGGER = Logger.getLogger(GrpcRequestDispatcherService.class.getName());

    @Override
    protected PCResponse process(PCRequest pcRequest) throws Exception {
        String serviceName = pcRequest.getServiceName();
        RequestProcessor<PCRequest, PCResponse> requestProcessor = SERVICE_VS_RPS.get(serviceName);
        if (Objects.nonNull(requestProcessor)) {
            return requestProcessor.processRequest(pcRequest);
        }
        // An unregistered name is not an error: the caller gets a response with status "false" and
        // a message instead of an exception.
        return PCResponse.newBuilder()
                .putRespBody("status", GrpcUtil.packAsAny("false"))
                .putRespBody("message", GrpcUtil.packAsAny("Service not supported"))
                .build();
    }

    public static void addRequestProcessor(@Nonnull String serviceName, @Nonnull RequestProcessor<PCRequest, PCResponse> requestProcessor) throws PCException {
        // putIfAbsent makes check-and-insert atomic; of two concurrent adds for one name only the
        // first wins, and an existing processor is never replaced.
        if (SERVICE_VS_RPS.putIfAbsent(serviceName, requestProcessor) != null) {
            throw PCCommonErrorCodes.GRPC_REQUEST_PROCESSOR_ALREADY_EXIST.getError("Request processor already exist.");
        }

        LOGGER.log(Level.FINE, "Request processor added to the Grpc request dispatcher service for server name : {0}", serviceName);
    }

    public static void removeRequestProcessor(@Nonnull String serviceName) {
        // Removing a name that has no processor changes nothing, yet still logs.
        SERVICE_VS_RPS.remove(serviceName);
        LOGGER.log(Level.FINE, "Request processor for service name -> {0} removed from the grpc request dispatcher service.", serviceName);
    }


}
