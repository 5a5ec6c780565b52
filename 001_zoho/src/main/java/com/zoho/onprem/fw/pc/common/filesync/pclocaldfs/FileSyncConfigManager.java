/*
 * Loads the list of critical file paths from conf/filesyncconfig.json under the server.home
 * directory, once, when the singleton is built, and answers isCriticalFile lookups against it.
 * Paths from the file and lookup arguments both pass through
 * FileSyncPathUtil.toCanonicalRelativePath, so they are compared in the same form. A missing file,
 * or an IOException while reading it, is logged and leaves the list empty, so every lookup returns
 * false.
 */
package com.zoho.onprem.fw.pc.common.filesync.pclocaldfs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.onprem.fw.pc.common.filesync.FileSyncPathUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileSyncConfigManager {
    private static final Logger LOGGER = Logger.getLogger(FileSyncConfigManager.class.getName());
    /**
     * Read at class load; the server.home system property must be set by then, because Paths.get
     * rejects a null first argument.
     */
    private static final String SERVER_HOME = Paths.get(System.getProperty("server.home")).toString();
    private static final String CONFIG_FILE = "conf/filesyncconfig.json";
    
    /**
     * INSTANCE is declared after LOGGER and SERVER_HOME, so both are already set when its
     * constructor runs loadConfig.
     */
    public static final FileSyncConfigManager INSTANCE = new FileSyncConfigManager();
    
    private List<String> criticalFiles = new ArrayList<>();
    private final ObjectMapper objectMapper = new ObjectMapper();
    
    private FileSyncConfigManager() {
        loadConfig();
    }
    
    private void loadConfig() {
        try {
            Path configPath = Paths.get(SERVER_HOME, CONFIG_FILE);
            if (Files.exists(configPath)) {
                JsonNode config = objectMapper.readTree(configPath.toFile());
                // Without a criticalFiles key the list stays empty; each element's text is
                // canonicalized before it is stored.
                if (config.has("criticalFiles")) {
                    JsonNode criticalFilesNode = config.get("criticalFiles");
                    criticalFiles.clear();
                    for (JsonNode fileNode : criticalFilesNode) {
                        criticalFiles.add(FileSyncPathUtil.toCanonicalRelativePath(fileNode.asText()));
                    }
                }
                LOGGER.log(Level.INFO, "[PC][MANIFEST] Loaded {0} critical files from config", criticalFiles.size());
            } else {
                LOGGER.log(Level.WARNING, "[PC][MANIFEST] File sync config not found at {0}", configPath);
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "[PC][MANIFEST] Error loading file sync config", e);
        }
    }
    
    public boolean isCriticalFile(String relativeFilePath) {
        return criticalFiles.contains(FileSyncPathUtil.toCanonicalRelativePath(relativeFilePath));
    }
    
    public static FileSyncConfigManager INSTANCE() {
        return INSTANCE;
    }
}
