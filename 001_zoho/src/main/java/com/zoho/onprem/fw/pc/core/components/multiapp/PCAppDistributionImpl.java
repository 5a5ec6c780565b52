/*
 * Implements PCAppDistribution as one eagerly created singleton. It reads app node records through
 * PCAppNodeService's config manager and reads flags from the distribution config or the DB system
 * config.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.globalconfig.PCDBSysConfig;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Collection;
import java.util.Objects;

class PCAppDistributionImpl extends PCDefaultDistribution<PCAppNode> implements PCAppDistribution {

    private static final PCAppDistributionImpl INSTANCE = new PCAppDistributionImpl();

    @Override
    public PCAppNode getCurrentNode() {
        // Throws, unchecked, when this node has no stored record.
        return CodeBlockExecutor.getWithUncheckedException(() -> PCAppNodeService.INSTANCE().getNodeConfigManager().getOrThrow(getNodeId()));
    }

    @Override
    public final PCAppNode getPrimaryAppNode() {
        long serverTypeId = ServerType.APPSERVER.getServerId();
        PCAppNodeService nodeService = PCAppNodeService.INSTANCE();
        // The primary app node's id is cached under the app server type id. The first call looks
        // the node up and caches its id; later calls fetch by that id, so a changed primary is
        // seen only after resetNodeIdCache.
        Long cachedId = PRIMARY_NODES_CACHE().get(serverTypeId);
        if(cachedId == null) {
            PCAppNode primaryApp = nodeService.getPrimaryAppNode();
            // requireNonNull throws NullPointerException when no primary app node exists, leaving
            // the cache empty for the next call.
            PRIMARY_NODES_CACHE().put(serverTypeId, Objects.requireNonNull(primaryApp).getId());
            return primaryApp;
        }
        return CodeBlockExecutor.getWithUncheckedException(() -> nodeService.getNodeConfigManager().getOrThrow(cachedId));
    }

    @Override
    public Boolean isPrimaryApp() {
        return getDISTRIBUTION_CONFIG().getAsBoolean("/node/deployment/is_primary_app");
    }

    @Override
    public Boolean isLeaderElectionEnabled() {
        // parseBoolean gives false for a missing value or for anything other than true, in any
        // letter case.
        return Boolean.parseBoolean(PCDBSysConfig.getINSTANCE().getSystemConfigValue("pc.leader.election.enabled"));
    }

    @Override
    public Collection<PCAppNode> getPeerNodes(){

        // every node except the current one
        Criteria criteria = new Criteria(Column.getColumn("PCNode","ID"),getNodeId(), QueryConstants.NOT_EQUAL);

        return CodeBlockExecutor.getWithUncheckedException(()->PCAppNodeService.INSTANCE().getNodeConfigManager().getAll(()->criteria));
    }

    static void resetNodeIdCache() {
        // Clears the whole inherited cache, including ids cached for other server types.
        PRIMARY_NODES_CACHE().clear();
    }


    static PCAppDistributionImpl INSTANCE(){
        return INSTANCE;
    }
}
