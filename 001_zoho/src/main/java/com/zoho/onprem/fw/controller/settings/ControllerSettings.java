package com.zoho.onprem.fw.controller.settings;

import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.pc.resource.DefaultResourceManager;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Settings resource holding the controller nodes by id. It is reloaded when its modified time moves (the controller
 * node entity manager's handlers set it after a node is added or deleted).
 */
public abstract class ControllerSettings extends DefaultResourceManager<ControllerSettings> {

    protected ControllerSettings(@Nonnull String settingsName) {
        super(settingsName);
    }

    /**
     * The controller node of that id, or null when there is none.
     */
    public abstract ControllerNode getControllerNode(@Nonnull Long nodeId);

    @Nonnull
    public abstract Collection<ControllerNode> getAllControllerNodes() throws Exception;

    public static ControllerSettings getInstance() {
        return ControllerSettingsImpl.getInstance();
    }
}
