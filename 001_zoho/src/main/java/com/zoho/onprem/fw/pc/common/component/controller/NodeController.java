package com.zoho.onprem.fw.pc.common.component.controller;

import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultNode;

/**
 * Represents a controller for managing the state of nodes in a cluster.
 * @param <R> The result type of the operations.
 * @param <N> The type of node being controlled.
 */
public interface NodeController<R,N extends PCDefaultNode> {

    /**
     * Starts the node.
     *
     * @param node The node to be started.
     * @return The result of the start operation.
     */
    R start(N node);

    /**
     * Stops the node.
     *
     * @param node The node to be stopped.
     * @return The result of the stop operation.
     */
    R stop(N node) throws Exception;

    /**
     * Restarts the node.
     *
     * @param node The node to be restarted.
     * @return The result of the restart operation.
     */
    R restart(N node) throws Exception;

    /**
     * Checks if the node is reachable.
     *
     * @param node The node to be pinged.
     * @return The result of the ping operation.
     */
    R ping(N node);
}
