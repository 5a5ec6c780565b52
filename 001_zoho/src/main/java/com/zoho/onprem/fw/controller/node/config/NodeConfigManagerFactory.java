/*
 * Builds the entity manager configuration for ControllerNode. create is final and fixes the entity
 * class, then calls setAdditionalOptions before build. That hook is empty here, so subclasses can
 * override it to add options.
 */
package com.zoho.onprem.fw.controller.node.config;

import com.zoho.onprem.fw.entity.EntityManagerConfig;

public class NodeConfigManagerFactory {

    public final EntityManagerConfig<Long, ControllerNode> create() {
        EntityManagerConfig.EntityManagerConfigBuilder<Long, ControllerNode, ?, ?> configBuilder =
                (EntityManagerConfig.EntityManagerConfigBuilder) EntityManagerConfig.<Long, ControllerNode>builder()
                        .entityClass(ControllerNode.class);
        setAdditionalOptions(configBuilder);
        return configBuilder.build();
    }

    protected void setAdditionalOptions(EntityManagerConfig.EntityManagerConfigBuilder<Long, ControllerNode, ?, ?> configBuilder) {}
}
