/*
 * Points the generic node reachability checker at controller nodes by returning the controller
 * node service's config manager as the node store. The private constructor and static factory
 * leave one instance, built at class load and returned by INSTANCE().
 */
package com.zoho.onprem.fw.controller.task.monitor;

import com.zoho.onprem.fw.controller.ControllerNodeService;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeReachabilityChecker;

import javax.annotation.Nonnull;

public class ControllerReachabilityChecker extends NodeReachabilityChecker<ControllerNode> {
	private static final ControllerReachabilityChecker INSTANCE = create();

	@Nonnull
	@Override
	protected EntityManager<Long, ControllerNode> getNodeConfigManager() {
		return ControllerNodeService.INSTANCE().getNodeConfigManager();
	}

	private ControllerReachabilityChecker() {}

	private static ControllerReachabilityChecker create() {
		return new ControllerReachabilityChecker();
	}

	public static ControllerReachabilityChecker INSTANCE() {
		return INSTANCE;
	}
}
