/*
 * Names the JSON keys used by ElectionParticipant's JsonKey annotations; ELECTION_PARTICIPANT is
 * not attached to any of its fields.
 */
package com.zoho.onprem.fw.pc.core.leaderservice.config.participant;

public interface ElectionParticipantJSONKeys {
    String ELECTION_PARTICIPANT = "electionParticipant";
    String SEQ_ID = "seqId";
    String NODE_ID = "nodeId";
    String PRIORITY = "priority";
    String LEASE_EXPIRY = "leaseExpiry";
    String STATUS = "status";
    String HEART_BEAT_COUNTER = "heartBeatCounter";
    String HEART_BEAT_UPDATED_TIME = "heartBeatUpdatedTime";
    String CREATED_AT = "createdAt";
}
