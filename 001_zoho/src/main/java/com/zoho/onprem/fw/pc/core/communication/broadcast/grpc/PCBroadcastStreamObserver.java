package com.zoho.onprem.fw.pc.core.communication.broadcast.grpc;

import com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.io.BroadcastResponse;

import io.grpc.stub.StreamObserver;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Observer of a broadcast sent without waiting for its answer: the answer is dropped and a failed call is logged.
 */
final class PCBroadcastStreamObserver implements StreamObserver<BroadcastResponse> {

    private static final Logger LOGGER = Logger.getLogger(PCBroadcastStreamObserver.class.getName());
    private static final PCBroadcastStreamObserver DUMMY = new PCBroadcastStreamObserver();

    private PCBroadcastStreamObserver() {
    }

    static StreamObserver<BroadcastResponse> getDummyObserver() {
        return DUMMY;
    }

    @Override
    public void onNext(BroadcastResponse response) {
    }

    @Override
    public void onError(Throwable throwable) {
        LOGGER.log(Level.WARNING, "[PC] Broadcast to a node failed", throwable);
    }

    @Override
    public void onCompleted() {
    }
}
