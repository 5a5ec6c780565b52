package com.zoho.onprem.fw.pc.core.leaderservice.config.lock;

/**
 * JSON key constants for LeaderLock entity serialization.
 */
public interface LeaderLockJSONKeys {

    /**
     * The leader lock entity identifier.
     */
    String LEADER_LOCK = "leaderLock";

    /**
     * The unique node identifier.
     */
    String NODE_ID = "nodeId";

    /**
     * The type of node.
     */
    String NODE_TYPE = "nodeType";

    /**
     * The last updated timestamp.
     */
    String LAST_UPDATED_TIME = "lastUpdatedTime";
}
