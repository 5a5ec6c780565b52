/*
 * Adds the "token" and "clientName" headers to each outgoing call. These are the keys that the
 * server interceptor reads. Both values default to empty strings, which the server's header check
 * rejects, so subclasses override them.
 */
package com.zoho.onprem.fw.pc.core.components.grpc.interceptor;

import com.zoho.toolkit.grpc.commons.client.interceptor.SimpleClientInterceptor;

import io.grpc.CallOptions;
import io.grpc.Metadata;

import javax.annotation.Nonnull;

public class DefaultClientTokenInterceptor extends SimpleClientInterceptor<Object, Object> {

    private final Metadata.Key<String> clientToken = Metadata.Key.of("token", Metadata.ASCII_STRING_MARSHALLER);
    private final Metadata.Key<String> clientName = Metadata.Key.of("clientName", Metadata.ASCII_STRING_MARSHALLER);

    @Override
    protected void invokeOnRequest(Metadata headers, CallOptions callOptions) {

        headers.put(clientToken, getAccessToken());
        headers.put(clientName, getClientName());
        super.invokeOnRequest(headers, callOptions);
    }

    @Nonnull
    protected String getClientName() {
        return "";
    }

    @Nonnull
    protected String getAccessToken() {
        return "";
    }

}
