/*
 * Reports whether a TCP port can be bound on this host. processRequest reads PORT from the
 * unpacked request body, tries to bind it and returns the outcome under IS_AVAILABLE, using one
 * shared instance from getINSTANCE.
 */
package com.zoho.onprem.agent.processor.common;

import com.zoho.onprem.agent.communication.AgentRequestProcessor;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.agent.util.GrpcUtil;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class PortValidator implements AgentRequestProcessor<AgentRequest, AgentResponse> {

    public static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));

    private static final PortValidator INSTANCE = new PortValidator();

    @Override
    public AgentResponse processRequest(AgentRequest request) throws Exception {
        Map<String, Object> reqMap = GrpcUtil.unpackMapOfAnyObject(request.getReqBodyMap(), Object.class);
        // PORT may arrive as any type, but its string form must parse as an int, or
        // NumberFormatException leaves the method; a missing PORT gives null here and a
        // NullPointerException.
        int port = Integer.parseInt(reqMap.get("PORT").toString());

        AgentResponse.Builder responseBuilder = AgentResponse.newBuilder();
        responseBuilder.putRespBody("IS_AVAILABLE", GrpcUtil.packAsAny(isTcpPortAvailable(port)));

        return responseBuilder.build();
    }

    private boolean isTcpPortAvailable(int port) {
        // Binding and closing at once is the whole test, and try-with-resources releases the port
        // afterwards; any failure, such as a port in use or one outside 0 to 65535, yields false.
        try (ServerSocket socket = new ServerSocket(port)) {
            socket.setReuseAddress(true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private PortValidator() {
    }

    public static PortValidator getINSTANCE() {
        return INSTANCE;
    }
}
