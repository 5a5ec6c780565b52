/*
 * Maps one row of the ElectionParticipants table to an object, binding each field to a column and
 * a JSON key, with Lombok generating the builder, both constructors, getters and setters. getId
 * exposes seqId as the entity identifier.
 */
package com.zoho.onprem.fw.pc.core.leaderservice.config.participant;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.JsonKey;
import com.zoho.onprem.fw.entity.annotation.Table;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Table(name = "ElectionParticipants")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class ElectionParticipant implements Entity<Long> {

    @Column(name = "SEQ_ID", isIdentifier = true)
    @JsonKey(key = ElectionParticipantJSONKeys.SEQ_ID)
    private Long seqId;

    @Column(name = "NODE_ID")
    @JsonKey(key = ElectionParticipantJSONKeys.NODE_ID)
    private Long nodeId;

    @Column(name = "PRIORITY")
    @JsonKey(key = ElectionParticipantJSONKeys.PRIORITY)
    private Integer priority;

    /**
     * Lease end in milliseconds; ElectionParticipantService counts a row as live only while this
     * is strictly greater than the database time it is given, and it unboxes the value, so rows it
     * reads need it set.
     */
    @Column(name = "LEASE_EXPIRY")
    @JsonKey(key = ElectionParticipantJSONKeys.LEASE_EXPIRY)
    private Long leaseExpiry;

    @Column(name = "STATUS")
    @JsonKey(key = ElectionParticipantJSONKeys.STATUS)
    private Integer status;

    @Column(name = "HEART_BEAT_COUNTER")
    @JsonKey(key = ElectionParticipantJSONKeys.HEART_BEAT_COUNTER)
    private Long heartBeatCounter;

    @Column(name = "HEART_BEAT_UPDATED_TIME")
    @JsonKey(key = ElectionParticipantJSONKeys.HEART_BEAT_UPDATED_TIME)
    private Long heartBeatUpdatedTime;

    @Column(name = "CREATED_AT")
    @JsonKey(key = ElectionParticipantJSONKeys.CREATED_AT)
    private Long createdAt;

    /**
     * This seqId is also the key ElectionParticipantService passes to delete when removing a
     * node's row.
     */
    @Override
    public Long getId() {
        return seqId;
    }
}
