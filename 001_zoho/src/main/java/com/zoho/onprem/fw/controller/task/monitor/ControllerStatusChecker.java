/*
 * Gives the node status checker the same wiring: the controller node service's config manager
 * supplies the nodes to check, and the single instance built at class load is returned by
 * INSTANCE().
 */
package com.zoho.onprem.fw.controller.task.monitor;

import com.zoho.onprem.fw.controller.ControllerNodeService;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeStatusChecker;

import javax.annotation.Nonnull;

public class ControllerStatusChecker extends NodeStatusChecker<ControllerNode> {
	private static final ControllerStatusChecker INSTANCE = create();

	@Nonnull
	@Override
	protected EntityManager<Long, ControllerNode> getNodeConfigManager() {
		return ControllerNodeService.INSTANCE().getNodeConfigManager();
	}

	private ControllerStatusChecker() {}

	private static ControllerStatusChecker create() {
		return new ControllerStatusChecker();
	}

	public static ControllerStatusChecker INSTANCE() {
		return INSTANCE;
	}
}
