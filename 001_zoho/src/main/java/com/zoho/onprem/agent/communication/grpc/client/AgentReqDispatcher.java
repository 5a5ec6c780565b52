/*
 * Sends AgentRequest messages over a caller-supplied gRPC channel to the remote
 * AgentDefaultService onMessage method as a blocking call, stamping each request with the target
 * service name. Registering and removing local processors is handed to the static registry in
 * AgentReqDispatcherService, so registrations made through any caller are shared by all of them.
 * Callers reach the single instance through getInstance.
 */
package com.zoho.onprem.agent.communication.grpc.client;

import com.zoho.onprem.agent.communication.AgentRequestProcessor;
import com.zoho.onprem.agent.communication.RequestDispatcher;
import com.zoho.onprem.agent.communication.grpc.AgentReqDispatcherService;
import com.zoho.onprem.agent.communication.grpc.io.AgentDefaultServiceGrpc;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.util.Objects;
import java.util.function.Consumer;

import lombok.NonNull;

/**
 * The class allows the message send by the Grpc caller to reach one of the appropriate Deployment side Grpc service based on the serviceName in the passed @AgentRequest and returns
 * the @AgentResponse of that service to the caller. 
 */

public class AgentReqDispatcher implements RequestDispatcher<Long, AgentRequest, AgentResponse>
{
	private static AgentReqDispatcher INSTANCE = new AgentReqDispatcher();

	public static AgentReqDispatcher getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Copies req through toBuilder and sets the given service name on the copy, so any name
	 * already in req is replaced and the caller's message is left as it was; the call blocks until
	 * the remote side answers or gRPC throws.
	 */
	@NonNull
	@Override
	public AgentResponse sendReq(@NonNull GrpcChannel receiverChannel, @NonNull String serviceName, @NonNull AgentRequest req) throws Exception
	{
		req = req.toBuilder()
				.setServiceName(serviceName)
				.build();
		return ((AgentDefaultServiceGrpc.AgentDefaultServiceBlockingStub) ((receiverChannel.newStub(AgentDefaultServiceGrpc::newBlockingStub)))).onMessage(req);
	}
	
	public AgentResponse sendReq(@NonNull GrpcChannel receiverChannel, @NonNull String serviceName) throws Exception
	{
		return sendReq(receiverChannel, serviceName, builder -> {
			// Do nothing
		});
	}

	/**
	 * The service name is set before builderConsumer runs, so the consumer fills the body and can
	 * still override the name; a null consumer fails with NullPointerException at accept.
	 */
	public AgentResponse sendReq(@NonNull GrpcChannel receiverChannel, @NonNull String serviceName, Consumer<AgentRequest.Builder> builderConsumer) throws Exception
	{
		AgentRequest.Builder request = AgentRequest.newBuilder();
		request.setServiceName(serviceName);
		builderConsumer.accept(request);
		return ((AgentDefaultServiceGrpc.AgentDefaultServiceBlockingStub) ((receiverChannel.newStub(AgentDefaultServiceGrpc::newBlockingStub)))).onMessage(request.build());
	}
	
	@NonNull
	@Override
	public AgentResponse sendReq(@NonNull Long receiverId, @NonNull String serviceName, @NonNull AgentRequest req) throws Exception {
		throw new UnsupportedOperationException("Unable to send Grpc Request using receiver ID. Operation unimplemented");
	}

	@Override
	public void addRequestProcessor(@NonNull String serviceName, @NonNull AgentRequestProcessor<AgentRequest, AgentResponse> requestProcessor) throws Exception
	{
		AgentReqDispatcherService.addProcessor(serviceName, requestProcessor);
	}

	@Override
	public void removeRequestProcessor(@NonNull String serviceName)
	{
		AgentReqDispatcherService.removeProcessor(serviceName);
	}

	private AgentReqDispatcher()
	{
		// prevent object creation outside
	}

}
