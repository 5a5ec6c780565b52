/*
 * Groups, for one node type, the entity manager for node configs keyed by id, the status checker
 * and the reachability checker.
 */
package com.zoho.onprem.fw.pc.core.components.general.config;

import com.zoho.onprem.fw.entity.EntityManager;

import javax.annotation.Nonnull;

public interface PCNodeService<N extends PCDefaultNode> {

    @Nonnull
    EntityManager<Long, N> getNodeConfigManager();

    @Nonnull
    NodeStatusChecker<N> getNodeStatusChecker();

    @Nonnull
    NodeReachabilityChecker<N> getNodeReachabilityChecker();

}
