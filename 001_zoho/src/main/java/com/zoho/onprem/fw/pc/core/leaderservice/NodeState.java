/*
 * Lists the node states with the numeric codes that fromCode maps back to them, and fixes which
 * moves between states are allowed.
 */
package com.zoho.onprem.fw.pc.core.leaderservice;

import java.util.Map;
import java.util.Set;

public enum NodeState {
    STARTING(1),
    FOLLOWER(2),
    CANDIDATE(3),
    LEADER(4);

    private final int code;

    NodeState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * A follower becomes leader only through CANDIDATE. No state leads back to STARTING, and no
     * state may move to itself.
     */
    private static final Map<NodeState, Set<NodeState>> VALID_TRANSITIONS = Map.of(
            STARTING,  Set.of(FOLLOWER, CANDIDATE),
            FOLLOWER,  Set.of(CANDIDATE),
            CANDIDATE, Set.of(LEADER, FOLLOWER),
            LEADER,    Set.of(FOLLOWER)
    );

    public boolean canTransitionTo(NodeState target) {
        Set<NodeState> allowed = VALID_TRANSITIONS.get(this);
        return allowed != null && allowed.contains(target);
    }

    /**
     * Scans all states linearly; a code matching none of them throws IllegalArgumentException.
     */
    public static NodeState fromCode(int code) {
        for (NodeState state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        throw new IllegalArgumentException("Unknown NodeState code: " + code);
    }
}
