/*
 * Supplies the reachability checker for distributed file system nodes by plugging the DFS node
 * store into the shared reachability logic; instances come only from the static factory because
 * the constructor is private.
 */
package com.zoho.onprem.fw.pc.core.components.dfs;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.common.filesync.dfs.config.DFSNode;
import com.zoho.onprem.fw.pc.common.filesync.dfs.config.DFSNodeService;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeReachabilityChecker;

import javax.annotation.Nonnull;

class DFSReachabilityChecker extends NodeReachabilityChecker<DFSNode> {

    @Nonnull
    @Override
    protected EntityManager<Long, DFSNode> getNodeConfigManager() {
        // The DFS node service singleton owns the node entity manager, so every check reads the
        // nodes currently stored there.
        return DFSNodeService.INSTANCE.getNodeConfigManager();
    }

    private DFSReachabilityChecker() {}

    static DFSReachabilityChecker create() {
        return new DFSReachabilityChecker();
    }
}
