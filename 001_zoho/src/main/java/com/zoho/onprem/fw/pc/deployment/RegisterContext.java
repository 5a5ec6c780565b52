/*
 * Supplies the deploy type, the serialized entity file path relative to server home, and the
 * server type.
 */
package com.zoho.onprem.fw.pc.deployment;

import com.zoho.onprem.fw.pc.common.component.config.ServerType;

public interface RegisterContext {

    DeployStrategy.DeployType getDeployType();

    String getSerializedFileRelativePath();

    ServerType getServerType();
}
