/*
 * Holds the agent version, read once at class load from conf/agent-info.json under server.home,
 * with "unknown" as the fallback. The static block finishes before any getAgentVersion call, and a
 * missing or unparsable file is only logged as a warning, leaving the defaults in place.
 */
package com.zoho.onprem.fw.agent;

import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.conf.ConfigFactory;
import com.zoho.toolkit.conf.ConfigFormat;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentInfo {

    private AgentInfo() {}

    private static final Logger LOGGER = Logger.getLogger(AgentInfo.class.getName());

    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));
    private static final Path INFO_FILE   = SERVER_HOME.resolve("conf").resolve("agent-info.json");

    private static String agentVersion = "unknown";
    /**
     * Only written to the load-time log message; no accessor returns it.
     */
    private static String component    = "PCAgent";

    public static String getAgentVersion() {
        return agentVersion;
    }

    static {
        try {
            Config config = ConfigFactory.parseFile(INFO_FILE, ConfigFormat.JSON);
            // The current value is passed as the default, so an absent key keeps it; e.g. a file
            // with only "version" leaves component as "PCAgent".
            agentVersion = config.getString("version", agentVersion);
            component = config.getString("component", component);
            LOGGER.log(Level.INFO, "[AGENT] Agent version: {0}, component: {1}", new Object[]{agentVersion, component});
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[AGENT] Could not read agent-info.json, using defaults: {0}", e.getMessage());
        }
    }
}
