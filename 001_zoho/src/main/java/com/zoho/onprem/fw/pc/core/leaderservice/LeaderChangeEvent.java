/*
 * Immutable event pairing the newly chosen leader's node ID with the receiving node's ID; the
 * constructor accepts null for either value.
 */
package com.zoho.onprem.fw.pc.core.leaderservice;

public class LeaderChangeEvent {
    private final Long newLeaderId;
    private final Long currentNodeId;

    public Long getNewLeaderId() {
        return newLeaderId;
    }

    public Long getCurrentNodeId() {
        return currentNodeId;
    }

    public LeaderChangeEvent(Long newLeaderId,Long currentNodeId) {
        this.newLeaderId = newLeaderId;
        this.currentNodeId = currentNodeId;
    }


}
