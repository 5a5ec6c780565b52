/*
 * Serves the unary onMessage gRPC call by turning each request into one response through process,
 * then completing the call. Any exception is routed through handleError, which subclasses can
 * override to change how the failure reaches the caller.
 */
package com.zoho.onprem.agent.communication.grpc.service;

import com.zoho.onprem.agent.communication.grpc.io.AgentDefaultServiceGrpc;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;

import io.grpc.stub.StreamObserver;

public class DefaultAgentServiceImpl extends AgentDefaultServiceGrpc.AgentDefaultServiceImplBase {

    @Override
    public void onMessage(AgentRequest request, StreamObserver<AgentResponse> responseObserver) {
        try {
            AgentResponse response = process(request);
            responseObserver.onNext(response);
            responseObserver.onCompleted();
        } catch (Exception ex) {
            handleError(ex, responseObserver);
        }

    }

    /**
     * Unless overridden, this returns the empty default response, and any exception it throws
     * reaches the caller as an error instead.
     */
    public AgentResponse process(AgentRequest request) throws Exception {
        return AgentResponse.getDefaultInstance();
    }

    public void handleError(Exception ex, StreamObserver<AgentResponse> responseObserver) {
        responseObserver.onError(ex);
    }
}
