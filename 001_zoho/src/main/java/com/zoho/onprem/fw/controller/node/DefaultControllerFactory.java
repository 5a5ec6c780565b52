/*
 * Picks a controller per node: bundled nodes share the one BundledController, and all others share
 * a controller whose start and stop do nothing.
 */
package com.zoho.onprem.fw.controller.node;

import com.zoho.onprem.fw.controller.node.config.ControllerNode;

import javax.annotation.Nonnull;

public class DefaultControllerFactory implements ControllerFactory {

    private static final DummyController DUMMY_CONTROLLER = new DummyController();

    @Nonnull
    @Override
    public Controller createController(@Nonnull ControllerNode controllerNode) {
        if (controllerNode.getControllerNodeDetails().isBundled()) {
            return BundledController.INSTANCE();
        }
        return DUMMY_CONTROLLER;
    }

    /**
     * Used for every node not marked bundled, so starting or stopping such a node through it has
     * no effect.
     */
    private static class DummyController implements Controller {
        @Override
        public void start(@Nonnull ControllerNode controllerNode) {
            //do nothing
        }

        @Override
        public void stop(@Nonnull ControllerNode controllerNode) {
            //do nothing
        }
    }
}
