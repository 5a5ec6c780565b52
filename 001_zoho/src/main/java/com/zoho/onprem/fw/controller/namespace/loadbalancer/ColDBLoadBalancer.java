/*
 * Contract for choosing a controller node to serve a namespace, returning null when none is
 * picked. getInstance yields the shared ColDBLoadBalancerImpl singleton.
 */
package com.zoho.onprem.fw.controller.namespace.loadbalancer;

import com.zoho.onprem.fw.controller.node.config.ControllerNode;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ColDBLoadBalancer {

    @Nullable ControllerNode getControllerNode(@Nonnull final Long namespaceId);

    void setModifiedTime(@Nonnull Long modifiedTime);

    static ColDBLoadBalancer getInstance() {
        return ColDBLoadBalancerImpl.INSTANCE();
    }
}
