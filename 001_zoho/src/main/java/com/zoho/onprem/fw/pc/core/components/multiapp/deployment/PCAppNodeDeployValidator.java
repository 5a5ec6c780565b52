/*
 * Supplies the base deploy validator with the app node service's config manager, so its checks
 * work against stored app node entries. One shared instance is exposed through INSTANCE().
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.deployment;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.pc.deployment.DeployValidator;

import javax.annotation.Nonnull;

public class PCAppNodeDeployValidator extends DeployValidator<PCAppNode> {

    private static final PCAppNodeDeployValidator INSTANCE = new PCAppNodeDeployValidator();

    @Override
    @Nonnull
    protected EntityManager<Long, PCAppNode> getNodeManager() {
        return PCAppNodeService.INSTANCE().getNodeConfigManager();
    }

    public static PCAppNodeDeployValidator INSTANCE() {
        return INSTANCE;
    }
}
