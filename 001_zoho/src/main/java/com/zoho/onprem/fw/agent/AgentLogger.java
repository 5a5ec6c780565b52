/*
 * Singleton around one PCLogger configured for logs/agent.log, which hands out per-class
 * java.util.logging loggers.
 */
package com.zoho.onprem.fw.agent;

import com.zoho.onprem.fw.customlogger.PCLogger;

import java.nio.file.Paths;
import java.util.logging.Logger;

public class AgentLogger {

    private static final AgentLogger INSTANCE = new AgentLogger();
    /**
     * Relative path built with the platform separator; where it ends up depends on how PCLogger
     * resolves it.
     */
    private static final String RELATIVE_LOG_FILE = Paths.get("logs", "agent.log").toString();

    /**
     * Built once during class initialisation and shared by every logger getLogger returns.
     */
    private static final PCLogger PC_LOGGER = new PCLogger(AgentLogger.class.getName(), RELATIVE_LOG_FILE, true);

    public static AgentLogger getInstance() {
        return INSTANCE;
    }

    public Logger getLogger(String className) {
        return PC_LOGGER.getLogger(className);
    }

    public PCLogger getPCLogger() {
        return PC_LOGGER;
    }
}
