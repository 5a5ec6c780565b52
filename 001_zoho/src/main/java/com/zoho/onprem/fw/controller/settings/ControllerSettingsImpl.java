package com.zoho.onprem.fw.controller.settings;

import com.zoho.onprem.fw.controller.ControllerNodeService;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Loads every controller node from the controller node service's entity manager into a map by id.
 */
class ControllerSettingsImpl extends ControllerSettings {

    private static final String SETTINGS_NAME = "CONTROLLER_SETTINGS";
    private static final ControllerSettingsImpl INSTANCE = new ControllerSettingsImpl();

    private final Map<Long, ControllerNode> controllerNodes = new ConcurrentHashMap<>();

    public static ControllerSettings getInstance() {
        return INSTANCE.getResource();
    }

    private ControllerSettingsImpl() {
        super(SETTINGS_NAME);
    }

    @Nonnull
    @Override
    protected ThrowableBlockExecutor getResourceLoader() {
        return () -> {
            Collection<ControllerNode> nodes = ControllerNodeService.INSTANCE().getNodeConfigManager().getAll();
            Map<Long, ControllerNode> loaded = new HashMap<>();
            nodes.forEach(node -> loaded.put(node.getId(), node));
            controllerNodes.putAll(loaded);
            controllerNodes.keySet().retainAll(loaded.keySet());
        };
    }

    @Override
    public ControllerNode getControllerNode(@Nonnull Long nodeId) {
        return controllerNodes.get(nodeId);
    }

    @Nonnull
    @Override
    public Collection<ControllerNode> getAllControllerNodes() {
        return new ArrayList<>(controllerNodes.values());
    }

    @Nonnull
    @Override
    protected ControllerSettings getCachedResource() {
        return INSTANCE;
    }
}
