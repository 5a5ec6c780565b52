/*
 * Gives the generic deploy validator the controller node config manager as its node store, so
 * deployment checks look up controller nodes. ControllerDeployer takes its validator from
 * INSTANCE().
 */
package com.zoho.onprem.fw.deployment;

import com.zoho.onprem.fw.controller.ControllerNodeService;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.deployment.DeployValidator;

import javax.annotation.Nonnull;

public class ControllerDeployValidator extends DeployValidator<ControllerNode> {
	private static final ControllerDeployValidator INSTANCE = new ControllerDeployValidator();

	@Nonnull
	@Override
	protected EntityManager<Long, ControllerNode> getNodeManager() {
		return ControllerNodeService.INSTANCE().getNodeConfigManager();
	}

	public static ControllerDeployValidator INSTANCE() {
		return INSTANCE;
	}
}
