package com.zoho.onprem.fw.pc.core.leaderservice;

/**
 * Accessor form of the values that LeaderConfig holds.
 */
public interface LeaderConfigSupplier {
    NodeIdentityProvider getNodeIdentityProvider();
    LeaderEventListener getLeaderEventListener();
    boolean canParticipateInElection();

    /**
     * whether this product's license is currently active.
     */
    boolean isLicenseActive();
}
