package com.zoho.onprem.fw.pc.core.leaderservice;

import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;

/**
 * Callbacks around a leader switch. Only onLeaderChange and order have defaults, so implementers
 * must supply the other three.
 */
public interface LeaderChangeListener {

    boolean onBeforeLeaderChange(LeaderChangeEvent event);

    void onAfterLeaderChange(LeaderChangeEvent event);

    void onLeaderChangeRollback(LeaderChangeEvent event);

    default void onLeaderChange(PCAppNode previousLeader,PCAppNode currentLeader){
    }

    /**
     * Gets the execution order of this listener.
     * <p>
     * The default implementation returns 100.
     *
     * @return the order value
     */
    default int order() {
        return 100;
    }
}
