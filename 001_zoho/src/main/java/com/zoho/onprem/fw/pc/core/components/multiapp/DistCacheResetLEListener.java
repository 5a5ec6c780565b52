/*
 * Leader change listener whose only effect is to clear the node id cache held by
 * PCAppDistributionImpl once a leader change has completed. It approves every pending change and
 * does nothing on rollback, so the cache is cleared only from the after-change callback.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp;

import com.zoho.onprem.fw.pc.core.leaderservice.LeaderChangeEvent;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderChangeListener;

/**
 * Leader change listener that resets the cached node id after a leader change.
 */
class DistCacheResetLEListener implements LeaderChangeListener {

    private static final LeaderChangeListener INSTANCE = new DistCacheResetLEListener();

    private DistCacheResetLEListener() {
    }

    static LeaderChangeListener getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean onBeforeLeaderChange(LeaderChangeEvent leaderChangeEvent) {
        // Returning true lets the leader change go ahead; this listener never blocks one.
        return true;
    }

    @Override
    public void onAfterLeaderChange(LeaderChangeEvent leaderChangeEvent) {
        PCAppDistributionImpl.resetNodeIdCache();
    }

    @Override
    public void onLeaderChangeRollback(LeaderChangeEvent leaderChangeEvent) {

    }
}
