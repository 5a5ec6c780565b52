/*
 * Supplies the agent's gRPC server with one service, a new AgentReqDispatcherService on each call,
 * in a fixed-size list that callers cannot grow.
 */
package com.zoho.onprem.fw.agent.deployment.server;

import com.zoho.onprem.agent.communication.grpc.AgentReqDispatcherService;
import com.zoho.onprem.fw.pc.core.components.grpc.GrpcServiceBundle;

import io.grpc.BindableService;

import java.util.Arrays;
import java.util.List;

public class AgentServiceBundle implements GrpcServiceBundle {
    @Override
    public List<BindableService> getServices() {
        return Arrays.asList(new AgentReqDispatcherService());
    }
}
