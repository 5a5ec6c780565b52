// Stand-in for the outside toolkit's server interceptor base
// (com.zoho.toolkit.grpc.commons.server.interceptor.SimpleServerInterceptor): runs invokeOnRequest before the call
// reaches its service. A call that the hook closes (or that the hook fails on) is never started, and only its
// first close reaches the client, so a refusing check keeps the call refused.
package com.zoho.toolkit.grpc.commons.server.interceptor;

import io.grpc.ForwardingServerCall;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SimpleServerInterceptor<ReqT, RespT> implements ServerInterceptor {

    /**
     * Refuses a call by closing it. The default lets every call through.
     */
    protected void invokeOnRequest(Metadata headers, ServerCall<ReqT, RespT> call) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public final <I, O> ServerCall.Listener<I> interceptCall(ServerCall<I, O> call, Metadata headers, ServerCallHandler<I, O> next) {
        CloseOnceCall<I, O> guarded = new CloseOnceCall<>(call);
        try {
            invokeOnRequest(headers, (ServerCall<ReqT, RespT>) (ServerCall<?, ?>) guarded);
        } catch (RuntimeException ex) {
            guarded.close(Status.UNKNOWN.withDescription("Request check failed").withCause(ex), new Metadata());
        }
        if (guarded.isClosed()) {
            return new ServerCall.Listener<I>() {
            };
        }
        return next.startCall(guarded, headers);
    }

    private static final class CloseOnceCall<I, O> extends ForwardingServerCall.SimpleForwardingServerCall<I, O> {
        private final AtomicBoolean closed = new AtomicBoolean();

        CloseOnceCall(ServerCall<I, O> delegate) {
            super(delegate);
        }

        @Override
        public void close(Status status, Metadata trailers) {
            if (closed.compareAndSet(false, true)) {
                super.close(status, trailers);
            }
        }

        boolean isClosed() {
            return closed.get();
        }
    }
}
