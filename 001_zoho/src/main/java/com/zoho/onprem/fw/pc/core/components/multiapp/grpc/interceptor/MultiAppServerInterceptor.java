/*
 * Server-side gRPC interceptor that checks a client's token against this node's decrypted access
 * token. Unless the host check is turned off in config, it also limits callers to localhost while
 * the primary app node's server IP is 127.0.0.1.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.grpc.interceptor;

import com.zoho.onprem.fw.pc.core.components.grpc.interceptor.AbstractServerTokenInterceptor;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.errorcode.AppErrorCodes;
import com.zoho.onprem.fw.pc.util.PCUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiAppServerInterceptor extends AbstractServerTokenInterceptor {

    private static final Logger LOGGER = Logger.getLogger(MultiAppServerInterceptor.class.getName());

    public static final String DEFAULT_HOST = "127.0.0.1";

    private final AccessTokenResolver accessTokenResolver;

    {
        // A method reference is used here, so a subclass override of getEncryptedAccessToken is
        // honored each time a token is resolved.
        this.accessTokenResolver = AccessTokenResolver.create(this::getEncryptedAccessToken);
    }

    @Override
    protected void validateToken(String clientName, String clientToken) {
        String serverToken = accessTokenResolver.getAccessToken();

        // The comparison is exact and case-sensitive. Any mismatch throws the
        // GRPC_AUTHENTICATION_FAILED runtime error and stops the call.
        if (!clientToken.equals(serverToken)) {
            LOGGER.log(Level.INFO, "[PC] [Interceptor] Provided GRPC access token is not valid. Client -> {0}", clientName);
            throw AppErrorCodes.GRPC_AUTHENTICATION_FAILED.getRuntimeError("Provided GRPC access token is not valid.");
        }

        LOGGER.log(Level.FINE, "[PC] [Interceptor] Access granted for GRPC. Client -> {0}", clientName);
    }

    @Override
    protected void validateHost(String clientName, String clientIp) {
        if (PCUtil.getConfig().getBoolean("grpc.interceptor.validate.host", true)) {
            boolean isLocalHost = clientIp.contains(DEFAULT_HOST);
            if (!isLocalHost && !isRemoteNodeConfigured()) {
                LOGGER.log(Level.INFO, "[PC] [Interceptor] Unable to allow request other than local host. Client -> {0}", clientName);
                throw new RuntimeException("Unable to allow request other than local host");
            }
        }
    }

    protected Boolean isRemoteNodeConfigured(){
        // This is true when the primary app node's server IP is anything other than exactly
        // 127.0.0.1.
        return !PCAppDistribution.INSTANCE().getPrimaryAppNode().getServerEntity().getIp().equals(DEFAULT_HOST);
    }

    protected String getEncryptedAccessToken() {
        return PCAppDistribution.INSTANCE().getCurrentNode().getGrpcEntity().getAccessToken();
    }

}
