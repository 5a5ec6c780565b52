/*
 * Adds node-level hooks to the entity manager configuration built by the base factory. Adding
 * nodes bumps the ControllerSettings modified time. Deleting nodes first queues the namespaces
 * tied to each deleted node for deletion, then bumps the same time. Both hooks rethrow failures
 * unchanged.
 */
package com.zoho.onprem.fw.controller.node;

import com.zoho.onprem.fw.controller.ControllerAPI;
import com.zoho.onprem.fw.controller.namespace.config.NodeNamespaceAssociation;
import com.zoho.onprem.fw.controller.namespace.settings.ColDBNamespaceSettings;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.controller.node.config.NodeConfigManagerFactory;
import com.zoho.onprem.fw.controller.settings.ControllerSettings;
import com.zoho.onprem.fw.entity.EntityManagerConfig;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.entity.handler.EntityDeletionHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

public class DefaultNodeConfigManagerFactory extends NodeConfigManagerFactory {

    @Override
    protected void setAdditionalOptions(EntityManagerConfig.EntityManagerConfigBuilder<Long, ControllerNode, ?, ?> builder) {
        builder.entityAdditionHandlerSupplier(getAdditionHandlerSupplier())
                .entityDeletionHandlerSupplier(getEntityDeletionHandler());
    }

    private Supplier<EntityAdditionHandler<Long, ControllerNode>> getAdditionHandlerSupplier() {
        // Built once per call of this method; the returned supplier hands out that same instance
        // each time.
        EntityAdditionHandler<Long, ControllerNode> additionHandler = new EntityAdditionHandler.DefaultHandler<Long, ControllerNode>() {
            @Override
            public void afterAdd(Set<Long> entityIds) {
                // Stamped with the current wall-clock time after every successful addition.
                ControllerSettings.getInstance().setModifiedTime(System.currentTimeMillis());
            }

            @Override
            public void onFail(Exception serviceException) throws Exception {
                throw serviceException;
            }
        };
        return () -> additionHandler;
    }

    private Supplier<EntityDeletionHandler<Long, ControllerNode>> getEntityDeletionHandler() {
        EntityDeletionHandler<Long, ControllerNode> deletionHandler = new EntityDeletionHandler.DefaultHandler<Long, ControllerNode>() {
            @Override
            public void afterDelete(Set<Long> entityIds) throws Exception {
                List<NodeNamespaceAssociation> namespaceAssociations = new ArrayList<>();
                for (Long nodeId : entityIds) {
                    // Goes through the namespace settings cache and falls back to the namespace
                    // manager on a miss, so the ids come from the cache if the entry has not
                    // expired.
                    Collection<Long> namespaceIds = ColDBNamespaceSettings.getInstance().getAssociatedNamespaceIdsByNodeId(nodeId);
                    NodeNamespaceAssociation namespaceAssociation = NodeNamespaceAssociation.builder()
                            .nodeId(nodeId)
                            .namespaceIds(namespaceIds)
                            .build();
                    namespaceAssociations.add(namespaceAssociation);
                }
                // Skips the queue call only when no ids were passed; a node with no namespaces
                // still adds an association with an empty id collection.
                if (!namespaceAssociations.isEmpty()) {
                    // The no-op callback means nothing runs after the queued deletion.
                    ControllerAPI.INSTANCE().getColDBNamespaceManager().queueNamespacesForDeletion(namespaceAssociations, () -> {});
                }
                // Bumped even when nothing was queued.
                ControllerSettings.getInstance().setModifiedTime(System.currentTimeMillis());
            }

            @Override
            public void onFail(Exception exception) throws Exception {
                throw exception;
            }
        };
        return () -> deletionHandler;
    }
}
