package com.zoho.onprem.fw.pc.core.components.dbfailover.interfaces;

/**
 * Guards cluster-level DC/DR state transitions.
 *
 * <p>Each validation method returns {@code true} if the operation is safe
 * and allowed, {@code false} if it should be blocked.</p>
 */
public interface ClusterGuard {

    /**
     * Validate promotion of DR to DC.
     *
     * @return {@code true} if promotion is safe to proceed
     */
    boolean validateClusterPromotion();

    /**
     * Execute promotion of DR → DC.
     *
     * @return {@code true} if promotion succeeded
     */
    boolean promoteDRToDC();

    /**
     * Rejoin the failed DC as a new DR/Standby node.
     *
     * @return {@code true} if rejoin succeeded
     */
    boolean rejoinDCAsDR();

    /**
     * Triggers WAL synchronization from the peer DC.
     *
     * @return a status code of the synchronization
     */
    int syncWALFromPeerDC();

    /**
     * Notify the guard about the current cluster membership and role.
     *
     * @param primaryNodeId  the NODES.id of the primary node
     * @param standbyNodeId  the NODES.id of the standby node
     * @param currentNodeId  NODES.id of this node
     * @param peerNodeId     NODES.id of the peer node
     */
    void updateClusterDetails(long primaryNodeId, long standbyNodeId,
                              long currentNodeId, long peerNodeId);
}
