/*
 * Singleton map from integer node type to its LeaderConfig, held in a ConcurrentHashMap so
 * registration and lookup may come from several threads.
 */
package com.zoho.onprem.fw.pc.core.leaderservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LeaderRegistry {
    private static final LeaderRegistry INSTANCE = new LeaderRegistry();
    private final Map<Integer, LeaderConfig> registry = new ConcurrentHashMap<>();

    public void addToRegistry(int nodeType, LeaderConfig leaderConfig) {
        // putIfAbsent checks and inserts in one atomic step, so of two concurrent registrations
        // for the same type exactly one succeeds and the other throws.
        if (registry.putIfAbsent(nodeType, leaderConfig) != null) {
            throw new IllegalStateException("Factory list for node type " + nodeType + " is already registered.");
        }
    }

    public LeaderConfig getLeaderConfig(int nodeType) {
        LeaderConfig leaderConfig = registry.get(nodeType);
        // An unregistered type throws rather than returning null.
        if (leaderConfig == null) {
            throw new IllegalStateException("No factory list registered for node type " + nodeType);
        }
        return leaderConfig;
    }

    private LeaderRegistry() {
        // Private constructor for singleton
    }
    public static LeaderRegistry getINSTANCE() {
        return INSTANCE;
    }

}
