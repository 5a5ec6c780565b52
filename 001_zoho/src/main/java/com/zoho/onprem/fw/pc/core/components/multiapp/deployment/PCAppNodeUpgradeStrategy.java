package com.zoho.onprem.fw.pc.core.components.multiapp.deployment;

import com.zoho.onprem.fw.update.installer.PCUpgradeConstants;
import com.zoho.onprem.fw.update.installer.PCUpgradeDataAccessUtil;
import com.zoho.onprem.fw.update.installer.commons.CommonUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Upgrades the app node installed at a server home to a version. PCDefaultUpgradeService loads it by name from the
 * new build's jars and calls upgrade() with the version the request names: the node (node_id of the home's
 * conf/PC/distribution.json) gets that version in PCNode and PCAppServerNodeDetails, as PCUpgradeManager records
 * it after its pull. A node already at the version is left as it is.
 */
public class PCAppNodeUpgradeStrategy implements PCUpgradeConstants {

    private static final Logger LOGGER = Logger.getLogger(PCAppNodeUpgradeStrategy.class.getName());

    private final Path serverHome;

    private final String version;

    public PCAppNodeUpgradeStrategy(Path serverHome, String version) {
        this.serverHome = serverHome;
        this.version = version;
    }

    public void upgrade() throws Exception {
        if (version == null || version.isEmpty()) {
            throw new IllegalArgumentException("[PC][UPGRADE] No version to upgrade to");
        }
        Long nodeId = Long.valueOf(CommonUtils.extractValueFromJSON(serverHome.resolve(Paths.get("conf", "PC", "distribution.json")), "node_id", String.class));
        String currentVersion = PCUpgradeDataAccessUtil.getINSTANCE().getNodeDetails(nodeId)[PC_VERSION_IDX];
        if (version.equals(currentVersion)) {
            LOGGER.log(Level.INFO, "[PC][UPGRADE] Node {0} is already at version {1}", new Object[]{nodeId, version});
            return;
        }
        PCUpgradeDataAccessUtil.getINSTANCE().updateBuildVersion(version, nodeId);
        LOGGER.log(Level.INFO, "[PC][UPGRADE] Node {0} upgraded from version {1} to {2}", new Object[]{nodeId, currentVersion, version});
    }
}
