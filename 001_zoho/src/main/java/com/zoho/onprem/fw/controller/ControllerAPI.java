/*
 * Single access point to the controller subsystem. One eagerly built instance holds the node
 * service, namespace manager, deletion queue manager, controller settings, namespace settings and
 * load balancer. Each is fetched once from its own singleton when this class initializes. Classes
 * such as ColDBInstanceController and ControllerReachabilityNotifier reach these collaborators
 * through INSTANCE() rather than through each singleton.
 */
package com.zoho.onprem.fw.controller;

import com.zoho.onprem.fw.controller.namespace.config.ColDBNamespaceManager;
import com.zoho.onprem.fw.controller.namespace.config.queue.NamespaceDeletionQueueManager;
import com.zoho.onprem.fw.controller.namespace.loadbalancer.ColDBLoadBalancer;
import com.zoho.onprem.fw.controller.namespace.settings.ColDBNamespaceSettings;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.controller.settings.ControllerSettings;
import com.zoho.onprem.fw.pc.core.components.general.config.PCNodeService;

import java.nio.file.Path;
import java.nio.file.Paths;

public class ControllerAPI {

    private static final ControllerAPI INSTANCE = new ControllerAPI();
    /**
     * Relative path conf/PC/Controller/<ControllerNode class name>_serialized. It is not resolved
     * against any home directory here, so each caller supplies the base.
     */
    private static final Path SERIALIZED_ENTITY_PATH = Paths.get("conf", "PC", "Controller", ControllerNode.class.getName() + "_serialized");
    /**
     * The cast narrows ControllerNodeService's instance to the controller node type. Because of
     * generic erasure the type argument is not checked at runtime.
     */
    private final PCNodeService<ControllerNode> nodeService = (PCNodeService<ControllerNode>) ControllerNodeService.INSTANCE();
    private final ColDBNamespaceManager colDBNamespaceManager = ColDBNamespaceManager.getInstance();
    private final NamespaceDeletionQueueManager namespaceDeletionQueueManager = NamespaceDeletionQueueManager.getInstance();
    private final ControllerSettings controllerSettings = ControllerSettings.getInstance();
    private final ColDBNamespaceSettings colDBNamespaceSettings = ColDBNamespaceSettings.getInstance();
    private final ColDBLoadBalancer colDBLoadBalancer = ColDBLoadBalancer.getInstance();

    private ControllerAPI() {
    }

    public PCNodeService<ControllerNode> getNodeService() {
        return nodeService;
    }

    public ColDBNamespaceManager getColDBNamespaceManager() {
        return colDBNamespaceManager;
    }

    public NamespaceDeletionQueueManager getNamespaceDeletionQueueManager() {
        return namespaceDeletionQueueManager;
    }

    public ControllerSettings getControllerSettings() {
        return controllerSettings;
    }

    public ColDBNamespaceSettings getColDBNamespaceSettings() {
        return colDBNamespaceSettings;
    }

    public ColDBLoadBalancer getColDBLoadBalancer() {
        return colDBLoadBalancer;
    }

    public static ControllerAPI INSTANCE() {
        return INSTANCE;
    }

    public static Path getSERIALIZED_ENTITY_PATH() {
        return SERIALIZED_ENTITY_PATH;
    }
}
