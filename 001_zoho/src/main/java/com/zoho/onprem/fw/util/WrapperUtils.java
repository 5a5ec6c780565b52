/*
 * Routes log messages and stop and restart requests to the Java Service Wrapper through
 * WrapperManager. The level methods all go through the private log method. The stop and restart
 * methods also record the event in the java.util.logging logger before calling WrapperManager.
 * ExitCode carries the integer handed to WrapperManager.stop.
 */
package com.zoho.onprem.fw.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Utility class for interacting with the Java Service Wrapper.
 */
public class WrapperUtils {

    private static final Logger LOGGER = Logger.getLogger(WrapperUtils.class.getName());

    public static void info(@Nonnull String message) {
        log(WrapperManager.WRAPPER_LOG_LEVEL_INFO, message);
    }

    public static void debug(@Nonnull String message) {
        log(WrapperManager.WRAPPER_LOG_LEVEL_DEBUG, message);
    }

    public static void warn(@Nonnull String message) {
        log(WrapperManager.WRAPPER_LOG_LEVEL_WARN, message);
    }

    public static void error(@Nonnull String message) {
        log(WrapperManager.WRAPPER_LOG_LEVEL_ERROR, message);
    }

    public static void fatal(@Nonnull String message) {
        log(WrapperManager.WRAPPER_LOG_LEVEL_FATAL, message);
    }

    public static void notice(@Nonnull String message) {
        // notice and advice pass raw level numbers to WrapperManager rather than its named
        // constants.
        log(8, message);
    }

    public static void advice(@Nonnull String message) {
        log(7, message);
    }

    /**
     * The message goes to both the Java logger and the Wrapper log before stop is requested.
     */
    public static void stopWithFatalError(@Nonnull String message, ExitCode exitCode) {
        LOGGER.log(Level.SEVERE, "Fatal error occurred: {0}", message);
        log(WrapperManager.WRAPPER_LOG_LEVEL_FATAL, message);
        stop(exitCode);
    }

    public static void stopNormally(@Nonnull String message) {
        LOGGER.log(Level.INFO, "Shutting down normally: {0}", message);
        log(WrapperManager.WRAPPER_LOG_LEVEL_INFO, message);
        stop(ExitCode.NORMAL);
    }

    private static void log(int level, String message) {
        WrapperManager.log(level, message);
    }

    public static void stop(ExitCode exitCode) {
        LOGGER.log(Level.INFO, "Stopping the Wrapper process with exit code: {0}", exitCode.getCode());
        WrapperManager.stop(exitCode.getCode());
    }

    public static void restart() {
        LOGGER.log(Level.INFO, "Restarting the Wrapper process.");
        WrapperManager.restart();
    }

    /**
     * Unlike restart(), this also writes the message to the Wrapper log at INFO level via info.
     */
    public static void restart(@Nonnull String message) {
        LOGGER.log(Level.INFO, "Restarting the Wrapper process: {0}", message);
        info(message);
        WrapperManager.restart();
    }

    public static String getVersion() {
        return WrapperManager.getVersion();
    }

    private WrapperUtils() {
    }

    /**
     * Wraps the integer exit code passed to WrapperManager.stop; NORMAL is 0 and ERROR is 1, and
     * the public constructor allows any other value.
     */
    public static class ExitCode {

        public ExitCode(int code) {
            this.code = code;
        }

        public static final ExitCode NORMAL = new ExitCode(0);

        public static final ExitCode ERROR = new ExitCode(1);
        private final int code;

        public int getCode() {
            return code;
        }
    }
}
