/*
 * Singleton register context for app-node auto-registration; it supplies the deploy type, the
 * APPSERVER server type and the file name of the serialized node.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.deployment;

import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.deployment.DeployStrategy;
import com.zoho.onprem.fw.pc.deployment.RegisterContext;

public class PCAppNodeAutoRegisterContext implements RegisterContext {
    private static final PCAppNodeAutoRegisterContext INSTANCE = new PCAppNodeAutoRegisterContext();
    private PCAppNodeAutoRegisterContext() {
    }
    public static PCAppNodeAutoRegisterContext getInstance() {
        return INSTANCE;
    }
    @Override
    public DeployStrategy.DeployType getDeployType() {
        return DeployStrategy.DeployType.DEPLOY_AND_AUTOREGISTER;
    }

    @Override
    public String getSerializedFileRelativePath() {
        // Resolved against the server home by the auto-register handler; for example
        // com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode_serialized.txt.
        return PCAppNode.class.getName()+"_serialized.txt";
    }

    @Override
    public ServerType getServerType() {
        return ServerType.APPSERVER;
    }
}
