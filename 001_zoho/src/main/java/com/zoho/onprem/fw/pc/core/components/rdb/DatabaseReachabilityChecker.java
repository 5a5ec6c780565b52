/*
 * Checks whether DB nodes can be reached by reusing the generic node reachability checker and
 * pointing it at the RDB node config manager. One shared instance serves both the node service and
 * the RDB service.
 */
package com.zoho.onprem.fw.pc.core.components.rdb;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeReachabilityChecker;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;

import javax.annotation.Nonnull;

class DatabaseReachabilityChecker extends NodeReachabilityChecker<DBNode> {

    private static final DatabaseReachabilityChecker INSTANCE = new DatabaseReachabilityChecker();

    @Override
    @Nonnull
    protected EntityManager<Long, DBNode> getNodeConfigManager() {
        // The manager is resolved through PCRdbAPI on each call.
        return PCRdbAPI.INSTANCE().getRdbNodeService().getNodeConfigManager();
    }

    private DatabaseReachabilityChecker() {

    }

    public static DatabaseReachabilityChecker INSTANCE() {
        return INSTANCE;
    }
}
