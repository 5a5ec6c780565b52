/*
 * Handles an agent deployment request by running an overridable pre-hook, unpacking the request
 * body into a map, and passing any "tasks" entry to the shared TaskExecutor. A success response
 * carries status "success" plus the packed task results. Anything thrown by the hook, the
 * unpacking, task execution or handleOnSuccess is caught, logged and turned by handleOnFailure
 * into status "failure" with the exception message. processRequest is final, so subclasses change
 * behaviour only through the three handle methods.
 */
package com.zoho.onprem.agent.deployment.processor;

import com.zoho.onprem.agent.communication.AgentRequestProcessor;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.agent.tasks.TaskContext;
import com.zoho.onprem.agent.tasks.TaskExecutor;
import com.zoho.onprem.agent.util.GrpcUtil;
import com.zoho.onprem.fw.util.factory.InstanceFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultDeployProcessor implements AgentRequestProcessor<AgentRequest, AgentResponse> {

    private static final Logger LOGGER = Logger.getLogger(DefaultDeployProcessor.class.getName());

    @Override
    public final AgentResponse processRequest(AgentRequest request) throws Exception {

        try {
            // Starts empty so that a request without "tasks" still produces a success response
            // holding only the status entry.
            Map<String, Object> tasksResultMap = new HashMap<>();
            LOGGER.log(Level.INFO, "[AGENT] Request received, initiating deployment process");
            
            // Runs before unpacking, so an override sees the raw request and can abort by
            // throwing, which sends control to handleOnFailure.
            handleBeforeProcess(request);

            Map<String, Object> reqMap = GrpcUtil.unpackMapOfAnyObject(request.getReqBodyMap(), Object.class);

            if(reqMap.containsKey("tasks")) {
                LOGGER.log(Level.INFO, "[AGENT] Executing deployment tasks...");
                tasksResultMap = TaskExecutor.getInstance().executeTasks(InstanceFactory.typeCastAndGetList(reqMap.get("tasks"), TaskContext.class));
            }

            return handleOnSuccess(request, tasksResultMap);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[AGENT] Deployment process failed.", ex);
            // Anything thrown by handleOnFailure itself is not caught here and escapes
            // processRequest.
            return handleOnFailure(request, ex);
        }
    }

    public void handleBeforeProcess(AgentRequest request) {
    }

    public AgentResponse handleOnFailure(AgentRequest request, Exception exception) throws Exception {
        return AgentResponse.newBuilder()
            .putRespBody("status", GrpcUtil.packAsAny("failure"))
            .putRespBody("error_message", GrpcUtil.packAsAny(exception.getMessage()))
            .build();
    }

    public AgentResponse handleOnSuccess(AgentRequest request, Map<String, Object> tasksResultMap) throws Exception {

        AgentResponse.Builder agentResponseOrBuilder = AgentResponse.newBuilder();

        agentResponseOrBuilder.putRespBody("status", GrpcUtil.packAsAny("success"));

        // Added after "status", so a task result keyed "status" replaces the "success" value in
        // the response map.
        agentResponseOrBuilder.putAllRespBody(GrpcUtil.packAsAny(tasksResultMap));
        
        return agentResponseOrBuilder.build();
    }

    /**
     * Protected so subclasses can exist, but INSTANCE is always this base class.
     */
    protected DefaultDeployProcessor() {}

    /**
     * Created eagerly when the class initializes, and every getINSTANCE call returns this same
     * object.
     */
    private static final DefaultDeployProcessor INSTANCE = new DefaultDeployProcessor();

    public static DefaultDeployProcessor getINSTANCE() {
        return INSTANCE;
    }
}
