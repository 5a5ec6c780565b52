package com.zoho.onprem.agent.communication.grpc;

import com.zoho.onprem.agent.communication.AgentRequestProcessor;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.agent.communication.grpc.service.DefaultAgentServiceImpl;
import com.zoho.onprem.agent.errorcode.AgentErrorCodes;
import com.zoho.onprem.agent.util.GrpcUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.Objects;

import lombok.NonNull;

/**
 *   The design of grpc AgentDefaultService is implemented in a way where any grpc service request processor has been split into
 *   two into -> 1. RequestDispatcher and 2. RequestProcessor
 *		
 *   RequestDispatcher:
 *   The GRPC Request will ultimately reach this placeholder, which can conditionally point to one of your RequestProcessor based on the service name in the Request
 */
public class AgentReqDispatcherService extends DefaultAgentServiceImpl
{
	/**
	 * This map is static, so every instance and AgentReqDispatcher share one registry. Each
	 * service name maps to at most one processor.
	 */
	private static final Map<String, AgentRequestProcessor<AgentRequest,AgentResponse>> SERVICE_VS_RPS = new ConcurrentHashMap<>();
	
	@Override
    public AgentResponse process(AgentRequest request) throws Exception
    {
		String serviceName = request.getServiceName();

		// An unknown service name yields a reply, not an exception: status "false" with a message.
		AgentRequestProcessor<AgentRequest,AgentResponse> requestProcessor = SERVICE_VS_RPS.get(serviceName);

		if (Objects.nonNull(requestProcessor))
		{
			return requestProcessor.processRequest(request);
		}
		
		// No processor registered for the requested service
		return AgentResponse.newBuilder()
				.putRespBody("status", GrpcUtil.packAsAny("false"))
				.putRespBody("message", GrpcUtil.packAsAny("Service not supported"))
				.build();
    }

	public static void addProcessor(@NonNull String serviceName, @NonNull AgentRequestProcessor<AgentRequest,AgentResponse> requestProcessor)
	{
		// A second registration under the same name is rejected rather than replacing the first,
		// so call removeProcessor before registering it again.
		if (SERVICE_VS_RPS.putIfAbsent(serviceName, requestProcessor) != null)
		{
			throw AgentErrorCodes.GRPC_REQUEST_PROCESSOR_ALREADY_EXIST.getRuntimeError("Service name : "+serviceName+" already added");
		}
	}

	public static void removeProcessor(@NonNull String serviceName)
	{
		// Removing a name that was never registered does nothing.
		SERVICE_VS_RPS.remove(serviceName);
	}

}
