package com.zoho.onprem.fw.pc.core.communication.clientserver;

import javax.annotation.Nonnull;

/**
 * Used to send request to other server or servers through grpc or any other transport layers.
 *
 * @param <RI> RecieverInfo
 * @param <Req> Request
 * @param <Res> Response
 */
public interface RequestDispatcher<RI, Req, Res> {

    @Nonnull
    Res sendReq(@Nonnull RI recieverInfo, @Nonnull Req request) throws Exception;

    /**
     * The gRPC implementation keys processors by this name, which is matched against PCRequest
     * serviceName. Adding a name twice throws.
     */
    void addRequestProcessor(@Nonnull String nameSpace, @Nonnull RequestProcessor<Req, Res> requestProcessor) throws Exception;

    void removeRequestProcessor(@Nonnull String nameSpace);
}
