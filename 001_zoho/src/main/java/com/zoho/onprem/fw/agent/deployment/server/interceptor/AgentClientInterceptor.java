/*
 * Client-side gRPC interceptor that supplies the client name and access token that its
 * DefaultClientTokenInterceptor base asks for. The token is looked up from the
 * agent.grpc.access.token config key each time it is requested, and falls back to an empty string
 * when that key is unset. One shared instance is exposed through getINSTANCE.
 */
package com.zoho.onprem.fw.agent.deployment.server.interceptor;

import com.zoho.onprem.fw.pc.core.components.grpc.interceptor.DefaultClientTokenInterceptor;
import com.zoho.onprem.fw.pc.util.PCUtil;

import org.jetbrains.annotations.NotNull;

public class AgentClientInterceptor extends DefaultClientTokenInterceptor {
    private static final AgentClientInterceptor INSTANCE = new AgentClientInterceptor();

    @NotNull
    @Override
    protected String getClientName() {
        return "GRPC_AGENT_CLIENT";
    }
    @NotNull
    @Override
    protected String getAccessToken() {
        return PCUtil.getConfig().getString("agent.grpc.access.token","");
    }

    private AgentClientInterceptor() {}

    public static AgentClientInterceptor getINSTANCE() {
        return INSTANCE;
    }
}
