/*
 * Starts the server component. Initialization creates the server event manager on PCServerAPI, and
 * ServerHealthChecker is the one status checker registered for this monitored service. destroy
 * releases nothing.
 */
package com.zoho.onprem.fw.pc.core.components.server;

import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthChecker;
import com.zoho.onprem.fw.pc.core.components.general.service.MonitoredService;
import com.zoho.toolkit.conf.Config;

import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class ServerInitializer extends MonitoredService<ServerEntity> {

    private static final Logger LOGGER = Logger.getLogger(ServerInitializer.class.getName());

    @Override
    protected void doInitialize(Config config) throws Exception {
        LOGGER.log(Level.INFO, "[PC] Initializing Event managers for server.");
        // This must happen before any server write, since the add, update and delete handlers
        // publish through this event manager.
        PCServerAPI.getINSTANCE().createEventManager();
    }

    @Override
    protected @Nonnull
    Set<HealthChecker<ServerEntity>> getStatusCheckers() {
        return Collections.singleton(ServerHealthChecker.INSTANCE());
    }

    @Override
    public void destroy() throws Exception {

    }
}
