/*
 * Supplies the app nodes other than the one this process runs as, for use by the database
 * connection checks in DatabaseConnectionRetriever. It reads every configured app node and drops
 * the one whose id matches the local node id. One shared instance is exposed.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp;

import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Checks and restores the db connection of every app node except the current node.
 *
 * */

class AppDBConnectionRetriever extends DatabaseConnectionRetriever<PCAppNode> {

    private static final AppDBConnectionRetriever INSTANCE = new AppDBConnectionRetriever();

    @Override
    protected Collection<PCAppNode> getAllInstances() {
        // Checked exceptions from reading the node configuration come back unchecked, so the
        // override keeps the base signature. Ids are compared with equals, so they match by value.
        return CodeBlockExecutor
                .getWithUncheckedException(
                        () -> PCAppNodeService.INSTANCE().getNodeConfigManager()
                                .getAll().stream()
                                .filter(app -> !app.getId().equals(PCAppDistribution.INSTANCE().getNodeId()))
                                .collect(Collectors.toList())
                );
    }

    public static AppDBConnectionRetriever INSTANCE() {
        return INSTANCE;
    }

}
