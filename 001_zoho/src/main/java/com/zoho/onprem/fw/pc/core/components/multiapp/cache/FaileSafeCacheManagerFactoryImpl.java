/*
 * Supplies the availability predicate for the fail-safe caches. It ignores the exception and, on
 * each call, reads the system config flag for this node's id and returns its negation. For
 * example, a value of "true" makes the predicate return false, so the caches fall back. A missing
 * or any other value makes it return true, so the exception is rethrown.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.cache;

import com.zoho.onprem.fw.pc.common.globalconfig.PCDBSysConfig;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;

import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FaileSafeCacheManagerFactoryImpl extends CacheManagerFactoryImpl{

    private static final Logger LOGGER = Logger.getLogger(FaileSafeCacheManagerFactoryImpl.class.getName());


    protected Predicate<Exception> getCacheAvailablePredicate(){
        return exception -> {
            // The config is read afresh for each exception, so a changed flag takes effect on the
            // next failure.
            boolean isRemoteCacheFallbackAllowed = !Boolean.parseBoolean(PCDBSysConfig.getINSTANCE().getSystemConfigValue("pc.remote.cache.allowed.for.node.id."+ PCAppDistribution.INSTANCE().getNodeId()));
            LOGGER.log(Level.INFO, "[DEBUG1] isRemoteCacheFallbackAllowed: "+isRemoteCacheFallbackAllowed);
            return isRemoteCacheFallbackAllowed;
        };
    }
}
