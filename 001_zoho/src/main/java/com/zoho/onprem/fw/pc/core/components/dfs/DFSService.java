/*
 * Runs the distributed file system as a monitored service whose only custom behaviour is choosing
 * the reachability checkers that health monitoring runs against DFS nodes.
 */
package com.zoho.onprem.fw.pc.core.components.dfs;

import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthChecker;
import com.zoho.onprem.fw.pc.common.filesync.dfs.config.DFSNode;
import com.zoho.onprem.fw.pc.core.components.general.service.MonitoredService;
import com.zoho.toolkit.conf.Config;

import java.util.Set;

import javax.annotation.Nonnull;

public class DFSService extends MonitoredService<DFSNode> {

    @Override
    protected void doInitialize(Config config) throws Exception {

    }

    @Override
    public void destroy() throws Exception {

    }

    @Nonnull
    @Override
    protected Set<HealthChecker<DFSNode>> getReachabilityCheckers() {
        // The flag defaults to true when unset, so a fresh DFS checker is returned unless the
        // setting is explicitly false, in which case the superclass default set applies.
        if(getServiceConfig().getBoolean("cfs.reachability.checker.enabled", true)) {
            return Set.of(DFSReachabilityChecker.create());
        }
        return super.getReachabilityCheckers();
    }
}
