/*
 * Drives license enforcement for app-server nodes by giving the generic license manager the app
 * node store, the gRPC node controller and the APPSERVER server type id. Grace-period handling
 * restarts reachable nodes whose stored status is in grace period. Downgrade handling takes nodes
 * marked as deleted and asks each over gRPC to downgrade through the service named by
 * getLicenseReqProcessorName. Only after a true reply does it record the node as deleted and stop
 * it. Child node ids are found by checking the app role of every stored node.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.controller.NodeController;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;
import com.zoho.onprem.fw.pc.core.components.license.AbstractLicenseManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.clientserver.PCRequestDispatcher;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeDetails;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.pc.core.components.multiapp.controller.PCAppNodeControllerGRPC;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public abstract class AbstractAppLicenseManager extends AbstractLicenseManager<PCAppNode> {

    private static final Logger LOGGER = Logger.getLogger(AbstractAppLicenseManager.class.getName());

    @Override
    public EntityManager<Long, PCAppNode> getEntityManager() {
        return PCAppNodeService.INSTANCE().getNodeConfigManager();
    }

    @Override
    public void performGracePeriodAction() throws Exception {
        // The criteria pairs the PCNode NODE_STATUS column with the in-grace-period status code,
        // so only nodes stored in that state are loaded.
        Criteria inGracePeriodCriteria = new Criteria(Column.getColumn("PCNode", "NODE_STATUS"), NodeStatus.IN_GRACE_PERIOD.getStatusCode(), 0);
        getEntityManager().getAll(() -> inGracePeriodCriteria).forEach(node -> {
            // Nodes that do not answer the ping are skipped, and a failed restart is logged so the
            // loop moves on to the next node.
            if (node.ping()) {
                try {
                    getNodeController().restart(node);
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "[PC] Problem while restarting node {0}", new Object[]{node.getNodeName()});
                    LOGGER.log(Level.INFO, "[PC] Exception {0}", e.getMessage());
                }
            }
        });
    }

    @Override
    public Set<Long> getChildNodeIds() throws Exception {
        // Every stored node is loaded and filtered in memory by comparing its app role with the
        // CHILD type, so nodes with any other role are left out, and the set collapses duplicate
        // ids.
        return getEntityManager().getAll().stream()
                .filter(node -> node.getPcAppNodeDetails().getAppRole() == PCAppNodeDetails.AppRole.CHILD.getType())
                .map(PCAppNode::getId)
                .collect(Collectors.toSet());
    }

    @Override
    public void downgradeViolatedNodes() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("PCNode", "NODE_STATUS"), NodeStatus.MARKED_AS_DELETED.getStatusCode(), 0);
        // Nodes are processed one at a time, and processDowngradeRequest rethrows any failure
        // unchecked, so the first failing node ends the loop and later nodes are not tried in this
        // call.
        getEntityManager().getAll(() -> criteria).forEach(this::processDowngradeRequest);
    }

    private void processDowngradeRequest(PCAppNode node) {
        try {
            PCRequest downgradeRequest = PCRequest.newBuilder()
                    .putReqBody("action", GrpcUtil.packAsAny("downgrade"))
                    .setServiceName(getLicenseReqProcessorName())
                    .build();
            // The request is routed by node id, and getRespBodyOrThrow fails if the reply has no
            // status entry, which takes the same rethrow path as a false status.
            PCResponse response = PCRequestDispatcher.INSTANCE().sendReq(node.getId(), downgradeRequest);
            boolean status = GrpcUtil.unpackAny(response.getRespBodyOrThrow("status"), Boolean.class);
            if (!status) {
                throw new RuntimeException("Downgrade action failed");
            }
            // The status change is written only after the node confirms the downgrade, and the
            // node is stopped only after the update is saved, so a failing stop leaves the node
            // recorded as deleted.
            node.setNodeStatus(NodeStatus.DELETED.getStatusCode());
            node.setModifiedTime(System.currentTimeMillis());
            getEntityManager().update(node);
            getNodeController().stop(node);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected NodeController<Boolean, PCAppNode> getNodeController() {
        return PCAppNodeControllerGRPC.getINSTANCE();
    }

    @Override
    protected Long getServerTypeId() {
        return ServerType.APPSERVER.getServerId();
    }

}
