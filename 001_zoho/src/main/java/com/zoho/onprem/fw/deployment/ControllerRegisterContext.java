/*
 * Describes how a bundled controller registers: the plain DEPLOY type, the controller server type,
 * and the serialized file name used by the node entity task. The protected constructor lets the
 * remote subclass reuse the file name and server type and change only the deploy type.
 */
package com.zoho.onprem.fw.deployment;

import com.zoho.onprem.fw.controller.AbstractControllerService;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.deployment.DeployStrategy;
import com.zoho.onprem.fw.pc.deployment.RegisterContext;

public class ControllerRegisterContext implements RegisterContext {

	private static final ControllerRegisterContext INSTANCE = new ControllerRegisterContext();

	@Override
	public DeployStrategy.DeployType getDeployType() {
		return DeployStrategy.DeployType.DEPLOY;
	}

	@Override
	public String getSerializedFileRelativePath() {
		// Built from controller_, the fully qualified DeploymentParams class name and
		// _serialized.txt, so moving or renaming that class changes the file name.
		return "controller_" + DeploymentParams.class.getName() + "_serialized.txt";
	}

	@Override
	public ServerType getServerType() {
		return AbstractControllerService.SERVER_TYPE;
	}

	protected ControllerRegisterContext() {

	}

	public static ControllerRegisterContext INSTANCE() {
		return INSTANCE;
	}

}
