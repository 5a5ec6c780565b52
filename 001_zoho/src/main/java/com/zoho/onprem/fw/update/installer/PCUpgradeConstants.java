/*
 * Slot positions in the six-element node arrays that PCUpgradeDataAccessUtil fills and
 * PCUpgradeManager reads.
 */
package com.zoho.onprem.fw.update.installer;

public interface PCUpgradeConstants {
    Integer PC_ID_IDX = 0;
    Integer PC_NODE_NAME_IDX = 1;
    Integer PC_VERSION_IDX = 2;
    Integer PC_HOSTNAME_IDX = 3;
    Integer PC_GRPC_PORT_IDX = 4;
    Integer PC_GRPC_TOKEN_IDX = 5;

}
