/*
 * Base client interceptor that takes the outgoing access token and client name from a target node
 * given by the subclass. The token is decrypted through a resolver that reads the node's encrypted
 * token on each call.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.grpc.interceptor;

import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultAppNode;
import com.zoho.onprem.fw.pc.core.components.grpc.interceptor.DefaultClientTokenInterceptor;

import javax.annotation.Nonnull;

public abstract class MultiAppClientInterceptor extends DefaultClientTokenInterceptor {

    private final AccessTokenResolver accessTokenResolver;
    {
        // The lambda only calls getTargetNode when a token is requested, not during construction.
        accessTokenResolver = AccessTokenResolver.create(() ->
            getTargetNode().getGrpcEntity().getAccessToken()
        );
    }

    @Override
    @Nonnull
    protected final String getAccessToken() {
        return accessTokenResolver.getAccessToken();
    }

    @Nonnull
    @Override
    protected final String getClientName() {
        PCDefaultAppNode appNode = getTargetNode();
        return appNode.getNodeName();
    }

    @Nonnull
    protected abstract PCDefaultAppNode getTargetNode();

}
