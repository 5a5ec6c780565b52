/*
 * A single shared listener resets the remote cache channel after a leader election. It approves
 * every pending change. After the change, a node that has become the leader keeps its channel.
 * Every other node calls CacheGrpcUtil.reconfigureCacheChannel and logs the new leader's id. A
 * rolled-back change needs no action here.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.cache;

import com.zoho.onprem.fw.pc.core.leaderservice.LeaderChangeEvent;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderChangeListener;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LECacheResetListener implements LeaderChangeListener {
    private static final Logger LOGGER = Logger.getLogger(LECacheResetListener.class.getName());
    private static final LECacheResetListener INSTANCE = new LECacheResetListener();
    @Override
    public boolean onBeforeLeaderChange(LeaderChangeEvent leaderChangeEvent) {
        // Returning true lets every leader change proceed; this listener never vetoes one.
        return true;
    }

    @Override
    public void onAfterLeaderChange(LeaderChangeEvent leaderChangeEvent) {
        // Compares this node's id with the new leader's id; only followers reconfigure their
        // channel.
        if(Objects.equals(leaderChangeEvent.getCurrentNodeId(), leaderChangeEvent.getNewLeaderId())){
            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] This node is the new leader, skipping remote cache reset");
            return;
        }
        CacheGrpcUtil.reconfigureCacheChannel();
        LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Leader changed from to {0}, resetting cache channel", leaderChangeEvent.getNewLeaderId());
    }

    @Override
    public void onLeaderChangeRollback(LeaderChangeEvent leaderChangeEvent) {
    }

    /**
     * Private so that getINSTANCE returns the only instance.
     */
    private LECacheResetListener() {
    }

    public static LECacheResetListener getINSTANCE() {
        return INSTANCE;
    }
}
