package com.zoho.onprem.fw.pc.core.components.multiapp.leaderelection.impl;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The leader lifecycle listener of DefaultAppLeaderConfigSupplier: the node roles and distribution flags are written by
 * AbstractAppLeaderLifeCycleListener; a product with promotion or demotion steps of its own supplies its own
 * listener through pc.app.node.leader.config.supplier.
 */
public class DefaultAppLeaderLifeCycleListener extends AbstractAppLeaderLifeCycleListener
{
    private static final Logger LOGGER = Logger.getLogger(DefaultAppLeaderLifeCycleListener.class.getName());

    @Override
    public void handleNodePromotion()
    {
        LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Current node is PARENT; other app nodes are CHILD");
    }

    @Override
    public void handleNodeDemotion()
    {
        LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Current node is CHILD");
    }

    @Override
    protected Logger getLogger()
    {
        return LOGGER;
    }
}
