/*
 * Maps the single-row LeaderRecord table to an Integer-keyed entity, pairing each column with a
 * JSON key from LeaderRecordJSONKeys. The builder defaults id and leaderStatus to 1, so a built
 * record targets the row that LeaderRecordService reads and updates by id 1.
 */
package com.zoho.onprem.fw.pc.core.leaderservice.config.leader;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.JsonKey;
import com.zoho.onprem.fw.entity.annotation.Table;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Entity class representing the singleton leader record in LeaderRecord table.
 * This table contains exactly one row (ID=1) tracking current leader information.
 */
@Table(name = "LeaderRecord")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class LeaderRecord implements Entity<Integer> {

    @Column(name = "ID", isIdentifier = true)
    @JsonKey(key = LeaderRecordJSONKeys.ID)
    @Builder.Default
    private Integer id = 1;

    @Column(name = "LEADER_NODE_ID")
    @JsonKey(key = LeaderRecordJSONKeys.LEADER_NODE_ID)
    private Long leaderNodeId;

    /**
     * The column and JSON key say leader node type, though the field itself is named nodeType.
     */
    @Column(name = "LEADER_NODE_TYPE")
    @JsonKey(key = LeaderRecordJSONKeys.LEADER_NODE_TYPE)
    private Long nodeType;

    @Column(name = "LEADER_SEQ_ID")
    @JsonKey(key = LeaderRecordJSONKeys.LEADER_SEQ_ID)
    private Long leaderSeqId;

    /**
     * Update criteria match on this value, so an update only lands if the row is unchanged since
     * it was read.
     */
    @Column(name = "VERSION")
    @JsonKey(key = LeaderRecordJSONKeys.VERSION)
    private Long version;

    @Column(name = "ELECTED_AT")
    @JsonKey(key = LeaderRecordJSONKeys.ELECTED_AT)
    private Long electedAt;

    @Column(name = "LEADER_STATUS")
    @JsonKey(key = LeaderRecordJSONKeys.LEADER_STATUS)
    @Builder.Default
    private Integer leaderStatus = 1;
}
