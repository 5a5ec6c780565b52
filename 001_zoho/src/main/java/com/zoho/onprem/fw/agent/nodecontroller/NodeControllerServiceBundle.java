/*
 * Supplies the gRPC server with the node controller services; each call builds a fresh list
 * holding one new AppNodeControllerService.
 */
package com.zoho.onprem.fw.agent.nodecontroller;

import com.zoho.onprem.fw.agent.nodecontroller.appserver.AppNodeControllerService;
import com.zoho.onprem.fw.pc.core.components.grpc.GrpcServiceBundle;

import io.grpc.BindableService;

import java.util.Arrays;
import java.util.List;

/**
 * NodeControllerServiceBundle contains all gRPC service implementations handled by the agent
 */
public class NodeControllerServiceBundle implements GrpcServiceBundle {

    @Override
    public List<BindableService> getServices() {
        return Arrays.asList(new AppNodeControllerService());
    }
}
