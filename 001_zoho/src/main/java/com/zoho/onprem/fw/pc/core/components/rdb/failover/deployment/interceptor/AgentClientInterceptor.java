/*
 * Supplies the two values the inherited token interceptor asks for: the client name, read from
 * this node's id on every call, and an access token fixed when the instance is built.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment.interceptor;

import com.zoho.onprem.fw.pc.core.components.grpc.interceptor.DefaultClientTokenInterceptor;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import lombok.Builder;

import javax.annotation.Nonnull;

public class AgentClientInterceptor extends DefaultClientTokenInterceptor {
    private String accessToken;

    @Override
    @Nonnull
    protected String getClientName() {
        return PCAppDistribution.INSTANCE().getNodeId().toString();
    }

    @Override
    @Nonnull
    protected String getAccessToken() {
        return accessToken;
    }

    /**
     * Package-private, so instances come from the Lombok builder.
     */
    @Builder
    AgentClientInterceptor(String accessToken) {
        this.accessToken = accessToken;
    }
}
