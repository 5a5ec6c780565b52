/*
 * Base for node configs in the cluster. It resolves the node's server entity from the server id in
 * the connection details. It prefers that entity's host over the inherited host, and it builds a
 * host:port key from it. Reachability comes from NodeReachabilityChecker, and the default criteria
 * restrict PCNode rows to the subclass's server type.
 */
package com.zoho.onprem.fw.pc.core.components.general.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.onprem.fw.pc.common.component.config.HealthCheckableNode;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.core.components.server.PCServerAPI;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.Optional;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import lombok.experimental.SuperBuilder;

@SuppressWarnings("deprecation")
@SuperBuilder
public abstract class PCDefaultNode extends HealthCheckableNode {

    private static final Logger LOGGER = Logger.getLogger(PCDefaultNode.class.getName());

    /**
     * Returns null when the connection details have no server id or the server manager has no
     * entity for it. Checked exceptions are rethrown unchecked.
     */
    public ServerEntity getServerEntity() {
        return CodeBlockExecutor.getWithUncheckedException(
                () -> NullSafeExecutor.tryGetSafely(getNodeConnDetails().getServerId(),
                        it -> PCServerAPI.getINSTANCE().getServerManager().get(it).orElse(null)).orElse(null));
    }

    @Nonnull
    @Override
    public final String getHost() {
        ServerEntity serverEntity = getServerEntity();
        // Falls back to the superclass host when there is no entity or its host is null.
        return NullSafeExecutor.orElseGet(serverEntity == null ? null : serverEntity.getHost(), super::getHost);
    }

    public String getNodeKey() {
        // The key has the form ip + ":" + port, taking the ip from the server entity (its host, or
        // the superclass host without one) and the port from the connection details.
        return getHost() + ":" + getNodeConnDetails().getPort();
    }

    public ActiveStatus getReachabilityStatus() {
        return NodeReachabilityChecker.getNodeReachabilityStatus(this).getReachabilityStatus();
    }

    public boolean isReachable() {
        // Only ACTIVE counts as reachable, so every other status yields false.
        return getReachabilityStatus() == ActiveStatus.ACTIVE;
    }

    /**
     * Stores the numeric code of the status rather than the enum.
     */
    final void setActiveStatus(ActiveStatus activeStatus) {
        this.setActiveStatusCode(activeStatus.getStatusCode());
    }

    @Nonnull
    protected final Optional<Criteria> getDefaultCriteria() {
        long type = getType().getServerId();
        // For example, a subclass whose getType() has server id 5 matches only rows with TYPE_ID =
        // 5.
        Criteria criteria = new Criteria(Column.getColumn("PCNode", "TYPE_ID"), type, QueryConstants.EQUAL);
        return Optional.of(criteria);
    }

    /**
     * Each subclass names its server type, which drives getDefaultCriteria.
     */
    @Nonnull
    protected abstract ServerType getType();
}
