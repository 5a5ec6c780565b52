package com.zoho.onprem.fw.pc.core.components.dbfailover.interfaces;

import com.zoho.onprem.fw.pc.core.components.dbfailover.entity.FailOverEntity;

import java.util.List;

/**
 * Database failover operations for a DC/DR cluster. E is the node entity type that
 * getAllNodeDetails returns.
 */
public interface FailOverService<E extends FailOverEntity> {

    boolean isInstalled();

    List<E> getAllNodeDetails();

    long getCurrentNodeId();

    long getPeerNodeId();

    String getPeerHost() throws Exception;

    long getPrimaryNodeId();

    long getStandbyNodeId();

    String getNodeName(long nodeId);

    boolean isDCInstance();

    boolean isDRInstance();

    boolean isDCConfigured();

    boolean isDRConfigured();

    boolean isMultipleDCConfigured();

    boolean isPeerDBRunning();

    /**
     * Lag between primary and standby, measured in bytes.
     */
    long getReplicationLagInBytes();

    /**
     * Returns the current WAL position of this node's database instance.
     *
     * @return the LSN string
     */
    String getCurrentWALSN();

    /**
     * Checks whether this database instance is currently in recovery mode.
     *
     * @return {@code true} if the database is in recovery (standby), {@code false} otherwise
     */
    boolean isInRecovery();

    boolean isReplicationSlotExists(String standbyNodeName);

    boolean dropReplicationSlot(String standbyNodeName);

    boolean createReplicationSlot(String standbyHost);

    /**
     * The slot name is derived from the standby's node ID.
     */
    String getReplicationSlotName(long standbyId);

    boolean promoteStandby();

    /**
     * Rejoins this node to the old primary named by these arguments; the admin user, password and
     * data directory belong to that old primary.
     */
    boolean rejoinNode(String oldPrimaryHost, int oldPrimaryPort, String adminUser, String adminPassword, String oldPrimaryDataDir);

    /**
     * Checks whether the given host and port are reachable.
     *
     * @param host hostname or IP
     * @param port TCP port
     * @return {@code true} if the peer is reachable
     */
    boolean isPeerReachable(String host, int port);

    /**
     * Validate DR replication lag using audit records.
     *
     * @return {@code true} if lag is within acceptable bounds, {@code false} otherwise
     */
    boolean validateReplicationLagFromAudit();

    /**
     * Checks if the current node is fully configured and ready for DB failover operations.
     *
     * @return {@code true} if everything is setup correctly, {@code false} otherwise.
     */
    boolean isCurrentNodeConfigured();
}
