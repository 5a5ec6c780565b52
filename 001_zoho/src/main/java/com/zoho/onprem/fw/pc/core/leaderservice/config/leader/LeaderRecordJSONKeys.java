/*
 * Key names that the @JsonKey annotations on LeaderRecord bind to each of its columns.
 */
package com.zoho.onprem.fw.pc.core.leaderservice.config.leader;

/**
 * JSON keys for LeaderRecord entity.
 */
public interface LeaderRecordJSONKeys {
    String LEADER_RECORD = "leaderRecord";
    String ID = "id";
    String LEADER_NODE_ID = "leaderNodeId";
    /**
     * The field nodeType is serialized under this key.
     */
    String LEADER_NODE_TYPE = "leaderNodeType";
    String LEADER_SEQ_ID = "leaderSeqId";
    String VERSION = "version";
    String ELECTED_AT = "electedAt";
    String LEADER_STATUS = "leaderStatus";
}
