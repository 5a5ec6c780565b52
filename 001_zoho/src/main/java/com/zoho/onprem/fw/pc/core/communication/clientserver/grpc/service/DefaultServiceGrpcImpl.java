/*
 * Serves the unary onMessage gRPC call by handing the request to an overridable process hook and
 * writing its single reply to the observer. onMessage is final, so subclasses change behaviour
 * only through process and handleError. Any exception thrown by process, onNext or onCompleted is
 * routed to handleError, whose default logs it and ends the call with onError.
 */
package com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.service;

import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCDefaultServiceGrpc;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;

import io.grpc.stub.StreamObserver;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultServiceGrpcImpl extends PCDefaultServiceGrpc.PCDefaultServiceImplBase {
    private static final Logger LOGGER = Logger.getLogger(DefaultServiceGrpcImpl.class.getName());

    @Override
    public final void onMessage(PCRequest request, StreamObserver<PCResponse> responseObserver) {
        try {
            LOGGER.log(Level.FINE, "[PC] [GRPC] Request Received on grpc at {0}", new Object[]{System.currentTimeMillis()});
            PCResponse response = this.process(request);
            responseObserver.onNext(response);
            responseObserver.onCompleted();
        } catch (Exception exception) {
            handleError(exception, responseObserver);
        }
    }

    /**
     * The default hook ignores the request and answers with the empty default PCResponse;
     * subclasses override it to build real replies.
     */
    protected PCResponse process(PCRequest request) throws Exception {
        return PCResponse.getDefaultInstance();
    }

    protected void handleError(Exception exception, StreamObserver<PCResponse> responseObserver) {
        LOGGER.log(Level.INFO, "[PC] [GRPC] Exception occurred while handling GRPC Request {0}", new Object[]{exception});
        responseObserver.onError(exception);
    }
}
