/*
 * Contract for starting, stopping and restarting a node reached through the given gRPC channel,
 * each returning a Boolean.
 */
package com.zoho.onprem.agent.nodecontroller;

import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

public interface NodeController {

    public Boolean startNode(GrpcChannel grpcChannel);

    public Boolean stopNode(GrpcChannel grpcChannel);

    public Boolean restartNode(GrpcChannel grpcChannel);
}
