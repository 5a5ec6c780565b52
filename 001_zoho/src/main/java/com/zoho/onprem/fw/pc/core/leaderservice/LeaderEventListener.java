/*
 * Callbacks for promoting, demoting and notifying a node about leadership changes.
 */
package com.zoho.onprem.fw.pc.core.leaderservice;

public interface LeaderEventListener {

    void promoteNode();

    void demoteNode();

    void onLeaderChange();
}
