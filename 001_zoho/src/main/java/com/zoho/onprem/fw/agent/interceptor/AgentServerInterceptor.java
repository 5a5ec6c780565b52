/*
 * Token interceptor that accepts a client only if its token equals the decrypted
 * pc.agent.access_token value from the PC config. The host check is left empty, so every host
 * passes.
 */
package com.zoho.onprem.fw.agent.interceptor;

import com.zoho.onprem.agent.ear.AgentEnDecryptUtil;
import com.zoho.onprem.fw.pc.core.components.grpc.interceptor.AbstractServerTokenInterceptor;
import com.zoho.onprem.fw.pc.util.PCUtil;

/**
 * Interceptor for validating the token between client and server while connecting to agent.
 */
public class AgentServerInterceptor extends AbstractServerTokenInterceptor {

    private static final AgentServerInterceptor INSTANCE = new AgentServerInterceptor();

    @Override
    protected void validateToken(String clientName, String clientToken) {
        String serverToken = "";
        try {
            // A failed config lookup or decryption is rethrown unchecked, so the client is
            // rejected before any comparison against the empty initial value.
            serverToken = AgentEnDecryptUtil.decrypt(PCUtil.getConfig().getString("pc.agent.access_token"));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        if (!serverToken.equals(clientToken)) {
            throw new RuntimeException("[PC][DFS] Invalid access token");
        }
    }

    @Override
    protected void validateHost(String clientName, String clientHostName) {
        // No host validation is performed
    }

    public static AgentServerInterceptor getINSTANCE() {
        return INSTANCE;
    }
}
