/*
 * Rejects a new node that clashes with stored nodes, before any remote work begins. validate
 * obtains the node once from the supplier. It compares the node with every HealthCheckableNode by
 * name and by host plus port, then with every node from the subclass's manager by host plus gRPC
 * port. It throws on the first clash and otherwise returns the result of the validateDeployment
 * hook.
 */
package com.zoho.onprem.fw.pc.deployment;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.common.component.config.HealthCheckableNode;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultAppNode;

import java.util.Collection;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

public abstract class DeployValidator<N extends PCDefaultAppNode> {

    /**
     * The loops stop at the first clash. An empty collection passes trivially, leaving the result
     * to validateDeployment.
     */
    public final boolean validate(@Nonnull Supplier<N> supplier) throws Exception {
        N node = supplier.get();
        Collection<HealthCheckableNode> defaultNodes = DefaultNodeConfigManager.getINSTANCE().getDefaultNodeManager().getAll();
        defaultNodes.forEach(existingNode -> this.validateNode(existingNode, node));

        Collection<N> defaultAppNodes = getNodeManager().getAll();
        defaultAppNodes.forEach(existingAppNode -> this.validateDefaultAppNode(existingAppNode, node));

        return validateDeployment(defaultAppNodes, node);
    }

    private void validateNode(HealthCheckableNode existingNode, N currentNode) {
        if (existingNode.getNodeName().equals(currentNode.getNodeName())) {
            throw PCCommonErrorCodes.NODE_ALREADY_EXISTS_WITH_THE_GIVEN_NAME.getRuntimeError(
                    "A node already exists with the given name"
                            + ", name :: " + existingNode.getNodeName());
        }
        // Host and port must both match. For example, host a:8080 against a:9090 passes, while
        // a:8080 against a:8080 throws.
        if (existingNode.getHost().equals(currentNode.getHost()) && existingNode.getNodeConnDetails().getPort().equals(currentNode.getNodeConnDetails().getPort())) {
            throw PCCommonErrorCodes.NODE_IS_ALREADY_CONFIGURED_WTH_THE_GIVEN_HOST_AND_PORT.getRuntimeError(
                    "Already a node is configured with given host and port.");
        }
    }

    /**
     * The same host is allowed when the gRPC ports differ; only an exact host and gRPC port pair
     * conflicts.
     */
    private void validateDefaultAppNode(PCDefaultAppNode existingAppNode, N currentNode){
        if (existingAppNode.getHost().equals(currentNode.getHost())
                && existingAppNode.getGrpcEntity().getGrpcPort().equals(currentNode.getGrpcEntity().getGrpcPort())) {
            throw PCCommonErrorCodes.GRPC_PORT_ALREADY_OCCUPIED_BY_EXISTING_APP.getRuntimeError(
                    "Grpc port is already occupied by another app, app name : " + existingAppNode.getNodeName()
            );
        }
    }

    /**
     * This extra check receives every node from getNodeManager; by default it accepts.
     */
    protected boolean validateDeployment(Collection<N> existingNodes, N currentNode) {
        return true;
    }

    @Nonnull
    protected abstract EntityManager<Long,N> getNodeManager();
}
