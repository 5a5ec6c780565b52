/*
 * Registers remote controllers with the parent's file name and server type but the
 * DEPLOY_AND_AUTOREGISTER type; ControllerDeployer picks this context for REMOTE.
 */
package com.zoho.onprem.fw.deployment;

import com.zoho.onprem.fw.pc.deployment.DeployStrategy;

public class RemoteControllerRegisterContext extends ControllerRegisterContext {

	private static final RemoteControllerRegisterContext INSTANCE = new RemoteControllerRegisterContext();

	@Override
	public DeployStrategy.DeployType getDeployType() {
		return DeployStrategy.DeployType.DEPLOY_AND_AUTOREGISTER;
	}

	private RemoteControllerRegisterContext() {
	}

	public static RemoteControllerRegisterContext INSTANCE() {
		return INSTANCE;
	}
}
