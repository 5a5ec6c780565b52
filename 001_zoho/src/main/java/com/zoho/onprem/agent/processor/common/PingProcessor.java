/*
 * Answers a liveness check by putting a packed true under PING_STATUS in the response body, from
 * one shared instance reached through getINSTANCE.
 */
package com.zoho.onprem.agent.processor.common;

import com.zoho.onprem.agent.communication.AgentRequestProcessor;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.agent.util.GrpcUtil;

public class PingProcessor implements AgentRequestProcessor<AgentRequest, AgentResponse> {

    private static final PingProcessor INSTANCE = new PingProcessor();

    @Override
    public AgentResponse processRequest(AgentRequest request) throws Exception {
        AgentResponse.Builder responseBuilder = AgentResponse.newBuilder();
        // The request is never read, so every caller gets the same reply.
        responseBuilder.putRespBody("PING_STATUS", GrpcUtil.packAsAny(true));
        return responseBuilder.build();
    }

    public static PingProcessor getINSTANCE() {
        return INSTANCE;
    }
}
