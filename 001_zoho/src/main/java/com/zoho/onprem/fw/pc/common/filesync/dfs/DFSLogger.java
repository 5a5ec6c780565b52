/*
 * Gives DFS code per-class loggers that all come from one PCLogger writing to the relative path
 * logs/pc_dfs.log, reached through a single eagerly created instance.
 */
package com.zoho.onprem.fw.pc.common.filesync.dfs;

import com.zoho.onprem.fw.customlogger.PCLogger;

import java.nio.file.Paths;
import java.util.logging.Logger;

public class DFSLogger
{

    private static final DFSLogger INSTANCE = new DFSLogger();

    /**
     * Built with Paths so the separator suits the platform.
     */
    private static final String RELATIVE_LOG_FILE = Paths.get("logs", "pc_dfs.log").toString();
    private static final PCLogger PC_LOGGER = new PCLogger(DFSLogger.class.getName(), RELATIVE_LOG_FILE, Boolean.TRUE);

    public static DFSLogger getInstance()
    {
        return INSTANCE;
    }

    public Logger getLogger(String className)
    {
        return PC_LOGGER.getLogger(className);
    }
}
