/*
 * Routes a successful database deployment request by its DEPLOY_TYPE string, compared
 * case-insensitively. "DC" is handed to DCClusterImpl, "DR" runs DRClusterImpl's actions and
 * answers with status "true", and "get_cluster_details" reports the pgsql/data directory under
 * server.home. Every exception, including an unknown type or action, is caught here and turned
 * into a response with status "false" and the exception message instead of being thrown.
 */
package com.zoho.onprem.fw.agent.deployment.server.processor;

import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.agent.deployment.processor.DefaultDeployProcessor;
import com.zoho.onprem.agent.util.GrpcUtil;
import com.zoho.onprem.fw.agent.deployment.server.processor.failover.impl.DCClusterImpl;
import com.zoho.onprem.fw.agent.deployment.server.processor.failover.impl.DRClusterImpl;

import java.nio.file.Paths;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PCDatabaseDeployProcessor extends DefaultDeployProcessor{
    private static final Logger LOGGER = Logger.getLogger(PCDatabaseDeployProcessor.class.getName());
    private static final PCDatabaseDeployProcessor INSTANCE = new PCDatabaseDeployProcessor();

    @Override
    public AgentResponse handleOnSuccess(AgentRequest request, Map<String, Object> tasksResultMap) throws Exception {
        try{
            String deployType = GrpcUtil.unpackAny(request.getReqBodyMap().get("DEPLOY_TYPE"), String.class);

            // Statuses are packed as the strings "true" and "false", not as booleans, so callers
            // must compare text.
            if(deployType.equalsIgnoreCase("DC")){
                return DCClusterImpl.getINSTANCE().setupDCCluster(request);
            } else if(deployType.equalsIgnoreCase("DR")){
                DRClusterImpl.handleDRActions(request);

                return AgentResponse.newBuilder()
                        .putRespBody("status", GrpcUtil.packAsAny("true"))
                        .build();
            }
            else if(deployType.equalsIgnoreCase("get_cluster_details")){
                return handleGetDetails(request);
            }
            else {
                throw new IllegalArgumentException("Unknown deployment type: " + deployType);
            }
        } catch (Exception ex) {
            // Logged at INFO level; the caller receives only the message, not the stack trace.
            LOGGER.log(Level.INFO, "Exception during database deployment: ", ex);
            return AgentResponse.newBuilder()
                    .putRespBody("status", GrpcUtil.packAsAny("false"))
                    .putRespBody("error_message", GrpcUtil.packAsAny(ex.getMessage()))
                    .build();
        }
    }

    /**
     * Only the get_install_dir action is supported, and any other action throws, which
     * handleOnSuccess turns into a status "false" response. For example, server.home /opt/app
     * gives install_dir /opt/app/pgsql/data.
     */
    private AgentResponse handleGetDetails(AgentRequest request) {
       String action = GrpcUtil.unpackAny(request.getReqBodyMap().get("ACTION"), String.class);
       // The path is built from server.home before the action is checked, so it is computed even
       // for unknown actions.
       String dbPath = Paths.get(System.getProperty("server.home"), "pgsql", "data").toString();
       LOGGER.log(Level.INFO, "Handling get details action: {0}", action);
       if(action.equalsIgnoreCase("get_install_dir")) {
           return AgentResponse.newBuilder()
                   .putRespBody("install_dir", GrpcUtil.packAsAny(dbPath))
                   .build();
       } else {
           throw new RuntimeException("Unknown action for get details: " + action);
       }

    }

    private PCDatabaseDeployProcessor() {
    }

    public static PCDatabaseDeployProcessor getINSTANCE() {
        return INSTANCE;
    }
}
