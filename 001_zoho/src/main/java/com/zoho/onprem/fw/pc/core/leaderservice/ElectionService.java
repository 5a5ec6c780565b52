/*
 * Starts leader election when the service initializes. It builds a LeaderConfig from a
 * configurable supplier and runs ElectionImpl synchronously; destroy does nothing.
 */
package com.zoho.onprem.fw.pc.core.leaderservice;

import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.onprem.fw.pc.core.components.multiapp.leaderelection.impl.DefaultAppLeaderConfigSupplier;
import com.zoho.onprem.fw.pc.core.service.PCService;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.toolkit.conf.Config;

public class ElectionService implements PCService {

    @Override
    public void init(Config config) throws Exception {
        // On a cold start election is skipped entirely.
        if (PersistenceInitializer.isColdStart()){
            return;
        }
        // The supplier instance comes from the pc.app.node.leader.config.supplier setting, with
        // DefaultAppLeaderConfigSupplier passed as the default.
        LeaderConfigSupplier leaderConfigSupplier = (LeaderConfigSupplier) PCUtil.getConfig()
                .getInstance("pc.app.node.leader.config.supplier", new DefaultAppLeaderConfigSupplier());
        LeaderConfig leaderConfig = LeaderConfig.builder()
                .nodeIdentityProvider(leaderConfigSupplier.getNodeIdentityProvider())
                .canParticipateInElection(leaderConfigSupplier.canParticipateInElection())
                .leaderEventListener(leaderConfigSupplier.getLeaderEventListener())
                .isLicenseActive(leaderConfigSupplier.isLicenseActive()).build();

        if (leaderConfig != null) {
            ElectionImpl electionImpl = new ElectionImpl(leaderConfig);
            // init blocks until the election path returns, and any RuntimeException from it
            // propagates out of init.
            electionImpl.initiateElection();
        }

    }

    @Override
    public void destroy() throws Exception {

    }
}
