/*
 * Contributes no gRPC services: getServices returns a new, empty, mutable list on every call.
 */
package com.zoho.onprem.fw.agent.deployment;

import com.zoho.onprem.fw.pc.core.components.grpc.GrpcServiceBundle;

import io.grpc.BindableService;

import java.util.ArrayList;
import java.util.List;

public class NodeDeploymentServiceBundle implements GrpcServiceBundle {
    @Override
    public List<BindableService> getServices() {
        return new ArrayList<>();
    }
}
