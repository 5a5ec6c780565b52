/*
 * Eagerly created singleton exposing one read-only manager for HealthCheckableNode records.
 * DeployValidator uses it to compare a new node with every existing node.
 */
package com.zoho.onprem.fw.pc.deployment;

import com.zoho.onprem.fw.entity.ROEntityManager;
import com.zoho.onprem.fw.pc.common.component.config.HealthCheckableNode;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;

class DefaultNodeConfigManager {

    private static final DefaultNodeConfigManager INSTANCE = new DefaultNodeConfigManager();

    /**
     * Created when the class initializes, together with INSTANCE.
     */
    private final ROEntityManager<Long, HealthCheckableNode> defaultNodeManager = PCEntityManagerFactory.createNonCacheableROEntityManager(HealthCheckableNode.class);


    private DefaultNodeConfigManager() {
    }

    public static DefaultNodeConfigManager getINSTANCE() {
        return INSTANCE;
    }

    public ROEntityManager<Long, HealthCheckableNode> getDefaultNodeManager() {
        return defaultNodeManager;
    }
}
