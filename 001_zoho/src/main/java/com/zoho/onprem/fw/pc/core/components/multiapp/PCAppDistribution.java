/*
 * Declares the app-node view of the distribution: primary and leader-election flags, the primary
 * app node and the peer nodes, with INSTANCE returning the shared PCAppDistributionImpl.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp;

import com.zoho.onprem.fw.pc.PCDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;

import java.util.Collection;

public interface PCAppDistribution extends PCDistribution<PCAppNode> {

    Boolean isPrimaryApp();

    Boolean isLeaderElectionEnabled();

    PCAppNode getPrimaryAppNode();

    Collection<PCAppNode> getPeerNodes();

    static PCAppDistribution INSTANCE(){
        return PCAppDistributionImpl.INSTANCE();
    }
}
