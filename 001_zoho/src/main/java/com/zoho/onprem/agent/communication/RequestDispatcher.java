/*
 * Contract for sending a request to a named service, over a given gRPC channel or to a receiver
 * id, and for registering or removing local processors by service name.
 */
package com.zoho.onprem.agent.communication;

import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import javax.annotation.Nonnull;

public interface RequestDispatcher<ID, Req, Resp>
{
	@Nonnull
	Resp sendReq(@Nonnull GrpcChannel receiverChannel, @Nonnull String serviceName, @Nonnull Req req)throws Exception;

	@Nonnull
	Resp sendReq(@Nonnull ID receiverId, @Nonnull String serviceName, @Nonnull Req req)throws Exception;
	
	void addRequestProcessor(@Nonnull String serviceName, @Nonnull AgentRequestProcessor<Req, Resp> requestProcessor) throws Exception;

	void removeRequestProcessor(@Nonnull String serviceName);
}
