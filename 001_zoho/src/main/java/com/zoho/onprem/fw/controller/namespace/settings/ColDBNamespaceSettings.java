/*
 * Declares the lookups between namespace ids and controller node ids in both directions, plus
 * resolving a namespace to its controller nodes. Each lookup may throw, and getInstance hands out
 * the one package-private implementation, which is managed through the resource manager base
 * class.
 */
package com.zoho.onprem.fw.controller.namespace.settings;

import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.pc.resource.DefaultResourceManager;

import java.util.Collection;

import javax.annotation.Nonnull;

public abstract class ColDBNamespaceSettings extends DefaultResourceManager<ColDBNamespaceSettings> {

    protected ColDBNamespaceSettings(@Nonnull String settingsName) {
        super(settingsName);
    }

    @Nonnull
    public abstract Collection<Long> getAssociatedNodeIdsByNamespaceId(@Nonnull final Long namespaceId) throws Exception;

    @Nonnull
    public abstract Collection<ControllerNode> getControllerNodesByNamespaceId(@Nonnull final Long namespaceId) throws Exception;

    @Nonnull
    public abstract Collection<Long> getAssociatedNamespaceIdsByNodeId(@Nonnull final Long nodeId) throws Exception;

    /**
     * Delegates to the implementation's getInstance, so callers never have to name that class.
     */
    public static ColDBNamespaceSettings getInstance() {
        return ColDBNamespaceSettingsImpl.getInstance();
    }
}
