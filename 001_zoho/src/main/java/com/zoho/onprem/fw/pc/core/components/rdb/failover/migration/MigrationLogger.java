/*
 * Holds one shared PCLogger that writes to logs/migration.log and hands out per-class loggers from
 * it, so every class that asks here logs to the same file.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.failover.migration;

import com.zoho.onprem.fw.customlogger.PCLogger;

import java.nio.file.Paths;
import java.util.logging.Logger;

public class MigrationLogger {

    private static final MigrationLogger INSTANCE = new MigrationLogger();

    /**
     * This is a relative path; Paths.get joins its parts with the platform's separator.
     */
    private static final String RELATIVE_LOG_FILE = Paths.get("logs", "migration.log").toString();

    private static final PCLogger PC_LOGGER = new PCLogger(MigrationLogger.class.getName(), RELATIVE_LOG_FILE, true);

    public static MigrationLogger getInstance() {
        return INSTANCE;
    }

    public Logger getLogger(String className) {
        return PC_LOGGER.getLogger(className);
    }

    public PCLogger getPCLogger() {
        return PC_LOGGER;
    }
}
