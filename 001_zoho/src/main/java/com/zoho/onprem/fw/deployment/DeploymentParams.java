/*
 * A serializable pair of a controller node and its data source entity, set once through the
 * package-private create factory. Its class name forms part of the serialized file name in
 * ControllerRegisterContext, so renaming the class changes that name.
 */
package com.zoho.onprem.fw.deployment;

import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.pc.core.components.admindb.ds.DatasourceEntity;

import java.io.Serializable;

public class DeploymentParams implements Serializable {

	private final ControllerNode controllerNode;
	private final DatasourceEntity datasourceEntity;

	public ControllerNode getControllerNode() {
		return controllerNode;
	}

	public DatasourceEntity getDatasourceEntity() {
		return datasourceEntity;
	}

	private DeploymentParams(ControllerNode controllerNode, DatasourceEntity datasourceEntity) {
		this.controllerNode = controllerNode;
		this.datasourceEntity = datasourceEntity;
	}

	static DeploymentParams create(ControllerNode controllerNode,
								   DatasourceEntity datasourceEntity) {
		return new DeploymentParams(controllerNode, datasourceEntity);
	}
}
