/*
 * Deploy processor that, once deployment succeeds, runs the DFS configuration from
 * DFSDeploymentHandler for the request. It then answers with a success status and this node's
 * server home as the install path. Any failure is logged and rethrown unchecked.
 */
package com.zoho.onprem.fw.agent.deployment.server.processor.sharedfolder;

import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.agent.deployment.processor.DefaultDeployProcessor;
import com.zoho.onprem.agent.util.GrpcUtil;

import java.nio.file.Paths;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Deploy processor that applies the DFS configuration once deployment succeeds.
 */
public class PCDFSDeployProcessor extends DefaultDeployProcessor {
    /**
     * Resolved once at class load from the server.home system property. It is what gets reported
     * as install_path, not the INSTALL_PATH value sent in the request.
     */
    private static final String SERVER_HOME = Paths.get(System.getProperty("server.home")).toString();
    private static final Logger LOGGER = Logger.getLogger(PCDFSDeployProcessor.class.getName());
    /**
     * The single shared instance; with the private constructor, getINSTANCE is the only way to
     * obtain it.
     */
    private static final PCDFSDeployProcessor INSTANCE = new PCDFSDeployProcessor();

    @Override
    public AgentResponse handleOnSuccess(AgentRequest request, Map<String, Object> map) throws Exception {
        try {
            DFSDeploymentHandler.handleDFSConfiguration(request);
            return AgentResponse.newBuilder().putRespBody("status", GrpcUtil.packAsAny("success"))
                    .putRespBody("install_path", GrpcUtil.packAsAny(SERVER_HOME)).build();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception during DFS deployment: ", ex);
            throw new RuntimeException(ex);
        }
    }

    private PCDFSDeployProcessor() {}

    public static PCDFSDeployProcessor getINSTANCE() {
        return INSTANCE;
    }
}
