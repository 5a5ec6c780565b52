package com.zoho.ear.jedis.v448;

/**
 * Used to configure broadcast and round-robin behavior for Jedis commands.
 */
public interface JedisBroadcastAndRoundRobinConfig {

    /**
     * Picks which RediSearch handling applies in cluster mode, DEFAULT or LIGHT.
     */
    public enum RediSearchMode {
        DEFAULT,
        LIGHT
    }

    RediSearchMode getRediSearchModeInCluster();
}
