/*
 * Health checker that stores a node's result as the active status on the node entity itself, going
 * through the subclass's node entity manager and undoing the in-memory change if the save fails.
 */
package com.zoho.onprem.fw.pc.core.components.general.config;

import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;

import javax.annotation.Nonnull;

public abstract class NodeStatusChecker<N extends PCDefaultNode> extends NodeHealthChecker<N> {


    @Override
    protected void updateStatus(@Nonnull ActiveStatus status, @Nonnull final N instance) throws Exception {
        Long nodeId = instance.getId();
        // The node is read again by ID, and the stored copy is what gets updated; an unknown ID
        // throws a RuntimeException.
        final N node = getNodeConfigManager().get(nodeId).orElseThrow(RuntimeException::new);
        ActiveStatus previousStatus = node.getActiveStatus();
        node.setActiveStatus(status);
        getNodeConfigManager().update(node, new EntityUpdateHandler.DefaultHandler<Long, N>() {
            // Restores the earlier status so the fetched object does not keep a value that was
            // never saved, then rethrows the failure to the caller.
            public void onFail(Exception exception) throws Exception {
                node.setActiveStatus(previousStatus);
                throw exception;
            }
        });
    }
}
