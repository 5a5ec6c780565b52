/*
 * Loads failover.properties from conf/PC under the server.home directory into one process-wide
 * Config when the class initialises, and keeps it null if that first parse throws. getConfig hands
 * back that cached copy, and getConfig(true) parses the file again.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.failover.config;

import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.conf.ConfigFactory;
import com.zoho.toolkit.conf.ConfigFormat;

import java.nio.file.Path;
import java.nio.file.Paths;

public class FailoverConfig {

    /**
     * Paths.get throws NullPointerException during class initialisation if the server.home system
     * property is unset.
     */
    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));
    private static final Path FAILOVER_PROP_PATH = SERVER_HOME.resolve("conf").resolve("PC").resolve("failover.properties");

    private static Config failOverConfig;

    /**
     * INSTANCE is declared after both paths so that they are already initialised when the
     * constructor reads FAILOVER_PROP_PATH.
     */
    private static final FailoverConfig INSTANCE = new FailoverConfig();
    private FailoverConfig() {
        try {
            failOverConfig = ConfigFactory.parseFile(FAILOVER_PROP_PATH, ConfigFormat.PROPERTIES);
        }catch (Exception e) {
            //Do Nothing
        }
    }

    public Config getConfig() {
        return getConfig(false);
    }

    public Config getConfig(boolean reload) {
        if(reload) {
            // Unlike the constructor, a reload lets parse exceptions reach the caller, and it
            // replaces the shared config seen by every caller.
            failOverConfig = ConfigFactory.parseFile(FAILOVER_PROP_PATH, ConfigFormat.PROPERTIES);
        }
        return failOverConfig;
    }

    public static FailoverConfig getINSTANCE() {
        return INSTANCE;
    }
}
