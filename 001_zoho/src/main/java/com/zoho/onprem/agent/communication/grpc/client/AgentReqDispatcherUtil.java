/*
 * Makes two remote calls through AgentReqDispatcher over a given channel: one asks the
 * REMOTE_FILE_PROCESSOR service for a file by type and relative path, the other asks
 * SYSTEM_INFO_PROCESSOR for system info. Each flattens the response body into Properties by
 * unpacking every value as a String. Any failure becomes an AgentRuntimeException: a not-reachable
 * error when gRPC reports UNAVAILABLE, the call-specific error otherwise.
 */
package com.zoho.onprem.agent.communication.grpc.client;

import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.agent.errorcode.AgentErrorCodes;
import com.zoho.onprem.agent.errorcode.AgentRuntimeException;
import com.zoho.onprem.agent.processor.remotefile.RemoteFileType;
import com.zoho.onprem.agent.util.GrpcUtil;
import com.zoho.onprem.fw.util.factory.InstanceFactory;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Util which has generic methods for AgentDefaultService grpc
 */
public class AgentReqDispatcherUtil {
    private static final Logger LOGGER = Logger.getLogger(AgentReqDispatcherUtil.class.getName());
    public static final AgentReqDispatcherUtil INSTANCE = new AgentReqDispatcherUtil();
    public Properties getRemoteFileConfig(RemoteFileType fileType, String relativeFilePath, GrpcChannel grpcChannel) {
        try {
            AgentRequest agentRequest = AgentRequest.newBuilder()
                    .putReqBody("fileType", GrpcUtil.packAsAny(fileType)).putReqBody("filePath", GrpcUtil.packAsAny(relativeFilePath))
                    .build();
            AgentResponse agentResponse = AgentReqDispatcher.getInstance().sendReq(grpcChannel, "REMOTE_FILE_PROCESSOR",agentRequest);
            // The apostrophe is doubled because this record has parameters and is formatted with
            // MessageFormat, which treats a lone quote as the start of quoted text; the
            // system-info message below has no parameters, so its single quote prints as written.
            LOGGER.log(Level.INFO, "[AGENT] Successfully retrieved remote machine''s file {0} of type {1}",
                    new Object[]{relativeFilePath, fileType});
            return prepareResponse(agentResponse);
        } catch (Exception ex) {
            // The fallback error is built before handleException runs, so it exists even when the
            // UNAVAILABLE case replaces it; exceptions thrown while unpacking the response end up
            // here too.
            throw handleException(ex,AgentErrorCodes.UNABLE_TO_GET_THE_REMOTE_FILE.getRuntimeError(ex, "Unable to retrieve remote machine file at path " + relativeFilePath));
        }
    }

    public Properties getSystemInfo( GrpcChannel grpcChannel) {
        try {

            AgentResponse agentResponse = AgentReqDispatcher.getInstance().sendReq(grpcChannel, "SYSTEM_INFO_PROCESSOR", AgentRequest.getDefaultInstance());
            LOGGER.log(Level.INFO, "[AGENT] Successfully retrieved remote system's info");
            return prepareResponse(agentResponse);
        } catch (Exception ex) {
            throw handleException(ex,AgentErrorCodes.UNABLE_TO_GET_THE_REMOTE_SERVER_SYSTEM_INFO.getRuntimeError(ex));
        }
    }

    private AgentRuntimeException handleException(Exception ex,AgentRuntimeException agentRuntimeException){
        if(ex instanceof StatusRuntimeException){
            StatusRuntimeException grpcException = InstanceFactory.typecastAndGet(StatusRuntimeException.class, ex);
            if(grpcException.getStatus().getCode().equals(Status.UNAVAILABLE.getCode()))
                return AgentErrorCodes.DEPLOYMENT_GRPC_NOT_REACHABLE.getRuntimeError(grpcException, "Unable to reach the deployment GRPC ");
        }
        return agentRuntimeException;
    }
    private Properties prepareResponse(AgentResponse agentResponse) {
        Properties properties = new Properties();
        // Each key comes from the same map, so getRespBodyOrThrow always finds it; the value is
        // unpacked as a String.
        agentResponse.getRespBodyMap().forEach((key, value) -> properties.put(key, GrpcUtil.unpackAny(agentResponse.getRespBodyOrThrow(key), String.class)));
        return properties;
    }

    private AgentReqDispatcherUtil() {
    }

	public static AgentReqDispatcherUtil getINSTANCE() {
		return INSTANCE;
	}
	
}
