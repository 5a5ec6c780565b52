/*
 * Agent command-line server that, after startup, logs the HTTPS port from the server.xml under
 * server home so it can be entered during configuration. It also supplies its own logger to the
 * base class.
 */
package com.zoho.onprem.fw.agent.distributedserver;

import com.zoho.onprem.agent.util.AgentCommonsUtils;
import com.zoho.onprem.fw.agent.DefaultAgentCli;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class containing implementation for starting the distributed agent server
 */
public class DistAgentServer extends DefaultAgentCli {

    private static final Logger LOGGER = Logger.getLogger(DistAgentServer.class.getName());
    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));

    @Override
    protected void afterStartupTasks() {
        // The port is looked up as the "port" value for "https" in conf/server.xml under the
        // server.home property.
        LOGGER.log(Level.INFO, "[AGENT] App Server Port : {0}. Please provide the same port while configuration.", AgentCommonsUtils.getPropertyFromServerXMLFile("port", "https", SERVER_HOME.resolve(Paths.get("conf", "server.xml")).toString()));
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
}
