/*
 * Singleton entry point: INSTANCE() returns the one shared factory, whose inherited default method
 * builds gRPC dispatchers from a receiver-to-channel function.
 */
package com.zoho.onprem.fw.pc.core.communication.clientserver;

import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.GrpcRequestDispatcherFactory;

public class RequestDispatcherFactory implements GrpcRequestDispatcherFactory {
    private RequestDispatcherFactory() {}

    private static final RequestDispatcherFactory INSTANCE = new RequestDispatcherFactory();

    public static RequestDispatcherFactory INSTANCE() {
        return INSTANCE;
    }
}
