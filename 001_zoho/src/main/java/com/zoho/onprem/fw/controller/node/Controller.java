/*
 * Defines a controller's lifecycle for a node: start may throw any exception, stop may not, and a
 * default log message names the host.
 */
package com.zoho.onprem.fw.controller.node;

import com.zoho.onprem.fw.controller.node.config.ControllerNode;

import javax.annotation.Nonnull;

public interface Controller {

    void start(@Nonnull final ControllerNode node) throws Exception;

    void stop(@Nonnull final ControllerNode node);

    default @Nonnull String getDefaultLogMessage(@Nonnull final ControllerNode node) {
        return "[COlDB]: HOSTNAME :: " + node.getHost() + ".";
    }
}
