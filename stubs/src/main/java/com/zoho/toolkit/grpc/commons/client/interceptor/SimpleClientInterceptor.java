// Stand-in for the outside toolkit's client interceptor base
// (com.zoho.toolkit.grpc.commons.client.interceptor.SimpleClientInterceptor): runs invokeOnRequest on the headers
// of every outgoing call before it starts.
package com.zoho.toolkit.grpc.commons.client.interceptor;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

public abstract class SimpleClientInterceptor<ReqT, RespT> implements ClientInterceptor {

    /**
     * Adds headers to the call. The default adds none.
     */
    protected void invokeOnRequest(Metadata headers, CallOptions callOptions) {
    }

    @Override
    public <I, O> ClientCall<I, O> interceptCall(MethodDescriptor<I, O> method, CallOptions callOptions, Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<I, O>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<O> responseListener, Metadata headers) {
                invokeOnRequest(headers, callOptions);
                super.start(responseListener, headers);
            }
        };
    }
}
