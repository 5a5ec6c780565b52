/*
 * Binds the generic license manager to controller nodes, with node start and stop going through
 * the gRPC controller singleton and node records through the controller node config manager. Child
 * nodes are every node not flagged primary. A downgrade loads the nodes whose status is
 * MARKED_AS_DELETED and sends each one a "downgrade" action, addressed to this manager's license
 * request processor service. On a true "status" reply the node is marked DELETED, saved, then
 * stopped. Any failure is rethrown as a RuntimeException.
 */
package com.zoho.onprem.fw.controller.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.zoho.onprem.fw.controller.ControllerNodeService;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.controller.nodeoperations.PCControllerOperationsGRPC;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.common.component.controller.NodeController;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;
import com.zoho.onprem.fw.pc.core.components.license.AbstractLicenseManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.clientserver.PCRequestDispatcher;

import java.util.Set;
import java.util.stream.Collectors;

public abstract class AbstractControllerLicenseManager extends AbstractLicenseManager<ControllerNode> {

    @Override
    protected NodeController<Boolean, ControllerNode> getNodeController() {
        return PCControllerOperationsGRPC.getINSTANCE();
    }

    @Override
    public EntityManager<Long, ControllerNode> getEntityManager() {
        return ControllerNodeService.INSTANCE().getNodeConfigManager();
    }

    /**
     * Controller nodes take no action during the grace period.
     */
    @Override
    public void performGracePeriodAction() throws Exception {
    }

    @Override
    public Set<Long> getChildNodeIds() throws Exception {
        // Keeps only non-primary nodes, so a setup with just the primary node yields an empty set.
        return getEntityManager().getAll().stream().filter(node -> !node.isPrimaryNode()).map(ControllerNode::getId).collect(Collectors.toSet());
    }

    @Override
    public void downgradeViolatedNodes() throws Exception {
        // comparator 0: NODE_STATUS equals MARKED_AS_DELETED
        Criteria c = new Criteria(Column.getColumn("PCNode", "NODE_STATUS"), NodeStatus.MARKED_AS_DELETED.getStatusCode(), 0);
        // processDowngradeRequest rethrows every failure, so the first node that fails ends the
        // loop and later nodes are not downgraded in this call.
        getEntityManager().getAll(() -> c).forEach(this::processDowngradeRequest);
    }

    private void processDowngradeRequest(ControllerNode node) {
        try {
            PCRequest request = PCRequest.newBuilder()
                    .putReqBody("action", GrpcUtil.packAsAny("downgrade"))
                    .setServiceName(getLicenseReqProcessorName())
                    .build();
            // The request is routed by the node's id, so it reaches the node being downgraded.
            PCResponse pcResponse = PCRequestDispatcher.INSTANCE().sendReq(node.getId(), request);
            // getRespBodyOrThrow throws when the reply has no "status" entry, and the catch below
            // wraps that error.
            Boolean response = GrpcUtil.unpackAny(pcResponse.getRespBodyOrThrow("status"),Boolean.class);
            if (response) {
                // The status is saved before stop is called, so a failing stop still leaves the
                // node recorded as DELETED.
                node.setNodeStatus(NodeStatus.DELETED.getStatusCode());
                getEntityManager().update(node);
                getNodeController().stop(node);
            } else {
                throw new RuntimeException("Downgrade action failed");
            }
        } catch (Exception ex) {
            // Also wraps the "Downgrade action failed" exception from above, so that message ends
            // up as the cause.
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected Long getServerTypeId() {
        return 21L;
    }
}
