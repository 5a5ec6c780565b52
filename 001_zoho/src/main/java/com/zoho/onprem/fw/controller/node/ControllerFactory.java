/*
 * Builds a Controller for a node; ControllerNode calls this anew on each start and stop.
 */
package com.zoho.onprem.fw.controller.node;

import com.zoho.onprem.fw.controller.node.config.ControllerNode;

import javax.annotation.Nonnull;

public interface ControllerFactory {
    @Nonnull Controller createController(@Nonnull final ControllerNode node);
}
