/*
 * Logs one message framed by two separator lines, all three at the same level, with overloads for
 * plain text, parameterized text and text with a throwable.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.failover;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LoggerUtil {

    private LoggerUtil() {

    }

    public static void log(Logger logger, Level level, String message) {
        logger.log(level,"=================================");
        logger.log(level,message);
        logger.log(level,"=================================");
    }

    /**
     * The params are applied only to the middle message; the separators are logged as plain text.
     */
    public static void log(Logger logger, Level level, String message, Object... params) {
        logger.log(level,"=================================");
        logger.log(level,message, params);
        logger.log(level,"=================================");
    }

    /**
     * The throwable is attached only to the middle record, not to the separators.
     */
    public static void log(Logger logger, Level level, String message, Throwable thrown) {
        logger.log(level,"=================================");
        logger.log(level,message, thrown);
        logger.log(level,"=================================");
    }


}
