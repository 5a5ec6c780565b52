package com.zoho.onprem.fw.pc.core.leaderservice;

/**
 * Product must implement this interface to provide node-specific identity
 * information like node ID, priority, and whether the node is registered
 * in the election system.
 */
public interface NodeIdentityProvider {
    /**
     * Returns the current node ID of this product instance.
     *
     * @return the current node ID
     */
    Long getCurrentNodeId();

    /**
     * Returns priority of current node
     * */
    Integer getCurrentNodePriority() throws Exception;

    /**
     * Returns the type of current node
     * */
    Long getNodeType();

    /**
     * Checks if the current node is registered in the election participant.
     * */
    boolean isNodeRegistered();


}
