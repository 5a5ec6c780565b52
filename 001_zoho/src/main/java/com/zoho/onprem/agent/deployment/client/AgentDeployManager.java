/*
 * Builds an agent request from a caller's body map plus a task list, dispatches it over a supplied
 * gRPC channel to the named service, and unpacks the response body map. addNode and deployNode
 * follow the same steps and differ only in the value type the response is unpacked to: String for
 * addNode and Object for deployNode. In both, a gRPC failure with status UNAVAILABLE becomes a
 * deployment-not-reachable error, and every other exception is logged and rethrown unchanged.
 */
package com.zoho.onprem.agent.deployment.client;

import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcher;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.agent.deployment.AgentConstants;
import com.zoho.onprem.agent.deployment.NodeDeploymentManager;
import com.zoho.onprem.agent.errorcode.AgentErrorCodes;
import com.zoho.onprem.agent.tasks.TaskContext;
import com.zoho.onprem.agent.util.GrpcUtil;
import com.zoho.onprem.fw.util.factory.InstanceFactory;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentDeployManager implements NodeDeploymentManager {

    private static final Logger LOGGER = Logger.getLogger(AgentDeployManager.class.getName());
    /**
     * The class keeps no fields besides the logger and this instance, so each call's builder and
     * response live only in locals.
     */
    private static final AgentDeployManager INSTANCE = new AgentDeployManager();

    public static AgentDeployManager getInstance() {
        return INSTANCE;
    }

    @Override
    public Map<String,String> addNode(String userServiceName
            , Map<String,Object> body
            , ArrayList<TaskContext> taskInfoList
            , GrpcChannel channel
    ) throws Exception {

        AgentRequest.Builder agentRequestBuilder = null;
        AgentResponse response = null;

        try {
            agentRequestBuilder = AgentRequest.newBuilder();
            // Construct external-request-body from given Map<String, Object>
            agentRequestBuilder.putAllReqBody(GrpcUtil.packAsAny(body));
            // Now add the task information
            agentRequestBuilder.putReqBody(AgentConstants.TASKS_KEY_NAME, GrpcUtil.packAsAny(taskInfoList));
            // The tasks entry is put after all body entries, so if the packed body already holds a
            // "tasks" key, its value is replaced by the packed task list.
            AgentRequest request = agentRequestBuilder.build();

            // The service name goes to the dispatcher as its own argument, and the request's
            // serviceName field is never set here, so it stays at its proto3 default.
            response = AgentReqDispatcher.getInstance().sendReq(channel, userServiceName, request);
            // Each Any in the response body is unpacked as String to match the Map<String,String>
            // return type.
            return GrpcUtil.unpackMapOfAnyObject(response.getRespBodyMap(),String.class);
        }
        catch (Exception exception) {
            // Handles gRPC failures such as an unreachable agent gateway
            if(exception instanceof StatusRuntimeException) {
                StatusRuntimeException grpcException=(StatusRuntimeException) InstanceFactory.typecastAndGet(StatusRuntimeException.class,exception);
                LOGGER.log(Level.SEVERE,"[PC] Error occurred while sending deployment request to the node, ERR : ",grpcException);
                // Only UNAVAILABLE is translated, such as when the agent gateway cannot be
                // reached. Statuses such as DEADLINE_EXCEEDED skip this throw and reach the
                // generic log and rethrow below.
                if(grpcException.getStatus().getCode() == Status.Code.UNAVAILABLE){
                    throw AgentErrorCodes.DEPLOYMENT_GRPC_NOT_REACHABLE.getRuntimeError(grpcException,"Unable to reach the deployment GRPC ");
                }
            }
            // This is reached for non-gRPC exceptions and for gRPC ones whose code is not
            // UNAVAILABLE, and the exception is rethrown as is.
            LOGGER.log(Level.SEVERE,"[PC] Unexpected error occurred during deployment, ERR : ",exception);
            throw exception;
        }
    }

    /**
     * This uses the same request building and error handling as addNode, but returns values typed
     * as Object rather than String.
     */
    public Map<String,Object> deployNode(String userServiceName
            , Map<String,Object> body
            , ArrayList<TaskContext> taskInfoList
            , GrpcChannel channel
    ) throws Exception {

        AgentRequest.Builder agentRequestBuilder = null;
        AgentResponse response = null;

        try {
            agentRequestBuilder = AgentRequest.newBuilder();
            // Construct external-request-body from given Map<String, Object>
            agentRequestBuilder.putAllReqBody(GrpcUtil.packAsAny(body));
            // Now add the task information
            agentRequestBuilder.putReqBody(AgentConstants.TASKS_KEY_NAME, GrpcUtil.packAsAny(taskInfoList));
            AgentRequest request = agentRequestBuilder.build();

            // Now send message to the agent
            response = AgentReqDispatcher.getInstance().sendReq(channel, userServiceName, request);
            return GrpcUtil.unpackMapOfAnyObject(response.getRespBodyMap(),Object.class);
        }
        catch (Exception exception) {
            // Handles gRPC failures such as an unreachable agent gateway
            if(exception instanceof StatusRuntimeException) {
                StatusRuntimeException grpcException=(StatusRuntimeException) InstanceFactory.typecastAndGet(StatusRuntimeException.class,exception);
                LOGGER.log(Level.SEVERE,"[PC] Error occurred while sending deployment request to the node, ERR : ",grpcException);
                if(grpcException.getStatus().getCode() == Status.Code.UNAVAILABLE){
                    throw AgentErrorCodes.DEPLOYMENT_GRPC_NOT_REACHABLE.getRuntimeError(grpcException,"Unable to reach the deployment GRPC ");
                }
            }
            LOGGER.log(Level.SEVERE,"[PC] Unexpected error occurred during deployment, ERR : ",exception);
            throw exception;
        }
    }

    @Override
    public void upgradeNode() {
        throw new UnsupportedOperationException("Upgrade node not supported yet");
    }

    @Override
    public void deleteNode() {
        throw new UnsupportedOperationException("Delete node not supported yet");
    }

    /**
     * Returns tracking id of an agent request.
     *
     * @return the sender id
     */
    public Long getSenderId() {
        return 0L; // Currently always returns zero.
    }
}
