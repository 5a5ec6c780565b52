/*
 * Binds the generic node reachability checker to app nodes by supplying the app node config
 * manager as its source of nodes. The checking logic itself is in the parent. The private
 * constructor leaves the shared instance as the only one.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeReachabilityChecker;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;

import javax.annotation.Nonnull;

public class AppReachabilityChecker extends NodeReachabilityChecker<PCAppNode> {

    private static final AppReachabilityChecker INSTANCE = new AppReachabilityChecker();

    @Override
    @Nonnull
    protected EntityManager<Long, PCAppNode> getNodeConfigManager() {
        return PCAppNodeService.INSTANCE.getNodeConfigManager();
    }

    private AppReachabilityChecker() {
    }

    public static AppReachabilityChecker INSTANCE() {
        return INSTANCE;
    }

}
