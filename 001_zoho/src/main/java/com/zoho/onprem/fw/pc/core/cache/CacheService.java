/*
 * Ties the shared cache manager to the service lifecycle: init hands the service Config to the
 * manager held by PCCacheAPI, and destroy closes that same manager, so init is expected to run
 * before destroy.
 */
package com.zoho.onprem.fw.pc.core.cache;

import com.zoho.onprem.fw.pc.core.service.PCService;
import com.zoho.toolkit.conf.Config;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheService implements PCService {

    private static final Logger LOGGER = Logger.getLogger(CacheService.class.getName());

    @Override
    public void init(Config config) throws Exception {
        LOGGER.log(Level.INFO, "[PC] Initializing Cache Manager");
        PCCacheAPI.INSTANCE().getCacheManager().initialise(config);
    }

    @Override
    public void destroy() throws Exception {
        LOGGER.log(Level.INFO, "[PC] Closing Cache Manager");
        // Closes the manager that init initialised; the destroyed message is logged only if close
        // returns without throwing.
        PCCacheAPI.INSTANCE().getCacheManager().close();
        LOGGER.log(Level.INFO, "[PC] ## Cache Service DESTROYED ##");
    }
}
