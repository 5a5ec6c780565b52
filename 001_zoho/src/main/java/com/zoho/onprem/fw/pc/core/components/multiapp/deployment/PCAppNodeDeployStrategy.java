/*
 * Deploys an app node by overriding the hooks of the base deploy strategy. preInit packs the
 * listed migration files into an archive at relativeArchiveFile, and that archive is the only file
 * in the regular transfer list. validate checks the remote agent's reported port against the
 * node's configured port. The caller-supplied tasks run under the "APP_NODE_DEPLOY_PROCESSOR"
 * name. The handler's afterTask marks the node as distributed and removes the migration directory
 * and archive that preInit relied on.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.deployment;

import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcherUtil;
import com.zoho.onprem.agent.tasks.TaskContext;
import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.errorcode.AppErrorCodes;
import com.zoho.onprem.fw.pc.deployment.AbstractDeployStrategy;
import com.zoho.onprem.fw.pc.deployment.DeployValidator;
import com.zoho.onprem.fw.pc.deployment.RegisterContext;
import com.zoho.onprem.fw.pc.deployment.handler.DeploymentHandler;
import com.zoho.onprem.fw.pc.deployment.util.DeploymentUtil;
import com.zoho.onprem.fw.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class PCAppNodeDeployStrategy extends AbstractDeployStrategy<PCAppNode> {

    private static final Logger LOGGER = Logger.getLogger(PCAppNodeDeployStrategy.class.getName());

    /**
     * Read once per instance from the "server.home" system property; Paths.get throws
     * NullPointerException if the property is unset, so construction fails early in that case.
     */
    private final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));

    private final PCAppNode pcAppNode;

    private final List<TaskContext> deploymentTasks;

    private final List<String> migrationFileList;

    private final Path migrationDir;

    /**
     * Relative to server home; the same path is used by preInit to create the archive, by
     * getFileTransferList to ship it, and by afterTask to delete it, so all three must agree.
     */
    private final Path relativeArchiveFile;

    public PCAppNodeDeployStrategy(@Nonnull PCAppNode pcAppNode, @Nonnull List<TaskContext> deploymentTasks, @Nonnull List<String> migrationFileList,
                                   @Nonnull Path migrationDir, @Nonnull Path relativeArchiveFile) {
        this.pcAppNode = pcAppNode;
        this.deploymentTasks = deploymentTasks;
        this.migrationFileList = migrationFileList;
        this.migrationDir = migrationDir;
        this.relativeArchiveFile = relativeArchiveFile;
    }

    @Override
    public RegisterContext getNodeRegisterInfo() {
        return PCAppNodeAutoRegisterContext.getInstance();
    }

    @Override
    public PCAppNode getNode() {
        return pcAppNode;
    }

    @Override
    protected void preInit() throws Exception {
        // Any failure while building the archive is rethrown as the migration-archive error code,
        // so callers see a deployment-specific cause rather than the raw exception.
        try {
            DeploymentUtil.createMigrationArchive(migrationFileList, migrationDir, relativeArchiveFile);
        } catch (Exception exception) {
            throw AppErrorCodes.DEPLOYMENT_FAILED_AS_MIGRATION_ARCHIVE_CREATION_FAILED.getError(exception);
        }
    }

    @Override
    public void validate() throws Exception {
        // Base checks run first; only then is the agent asked over the channel for system info.
        super.validate();
        Properties systemInfo = AgentReqDispatcherUtil.getINSTANCE().getSystemInfo(getChannel());
        // parseInt throws NumberFormatException if the agent reports no "port" or a non-numeric
        // one. Example: agent reports "8443" while the node stores 8080, so the mismatch error is
        // thrown.
        Integer remoteServerPort = Integer.parseInt(systemInfo.getProperty("port"));
        if (!remoteServerPort.equals(getNode().getNodeConnDetails().getPort())) {
            throw PCCommonErrorCodes.DEPLOYMENT_FAILED_AS_REMOTE_SERVER_PORT_DOES_NOT_MATCH_WITH_INSTALLED_PORT
                    .getRuntimeError("Remote server web server port doesn't match");
        }
    }

    @Override
    protected Supplier<List<TaskContext>> getExecutableTasks() {
        // Returns the same list passed to the constructor, not a copy, so later changes by the
        // caller show up in the executed tasks.
        return () -> deploymentTasks;
    }

    @Override
    protected String getDeployProcessorName() {
        return "APP_NODE_DEPLOY_PROCESSOR";
    }

    @Override
    protected List<FileSyncInfo> getFileTransferList() {
        // Only the migration archive is synced here; List.of makes the result immutable.
        return List.of(
                FileSyncInfo.getDefaultFileSyncInfo(relativeArchiveFile.toString())
        );
    }

    @Override
    protected List<FileSyncInfo> getISCFileTransferList() {
        // Copies the base list before adding the private-key config and the lock file, then
        // returns it unmodifiable.
        List<FileSyncInfo> fileList = new ArrayList<>(super.getISCFileTransferList());
        fileList.add(FileSyncInfo.getDefaultFileSyncInfo("webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "conf" + File.separator + "security-privatekey.xml"));
        fileList.add(FileSyncInfo.getDefaultFileSyncInfo("bin" + File.separator + "isc_key.lock"));
        return Collections.unmodifiableList(fileList);
    }

    @Override
    protected DeploymentHandler getHandler() {
        return new DeploymentHandler() {
            @Override
            public void beforeTask() {

            }

            @Override
            public void afterTask() {
                // Steps run in order: distribution flag, then directory, then archive. An
                // exception at any step skips the later ones and becomes a runtime error saying
                // the deployment succeeded but post-processing failed.
                try {
                    LOGGER.log(Level.INFO, "[PC] APP SERVER deployment successfully, deployment post process started.");
                    PCAppDistribution.INSTANCE()
                            .updateDistributionConfig("/node/deployment/is_distributed", "true");
                    LOGGER.log(Level.INFO, "[PC] APP SERVER deployment post process :: distribution config updated successfully");

                    FileUtils.deleteDirectory(migrationDir);
                    LOGGER.log(Level.INFO, "[PC] APP SERVER deployment post process :: Migration directory deleted successfully if exist.");

                    Files.deleteIfExists(SERVER_HOME.resolve(relativeArchiveFile));
                    LOGGER.log(Level.INFO, "[PC] APP SERVER deployment post process :: Migration archive file deleted successfully if exist.");
                } catch (Exception ex) {
                    throw AppErrorCodes.APP_DEPLOYMENT_POST_PROCESS_FAILED.getRuntimeError(ex, "[PC] APP SERVER DEPLOYMENT succeed but failed on post process with exception :: ");
                }
            }

            @Override
            public void onFail(Exception ex) throws Exception {
                // Wraps the task failure in the app-server deployment error and rethrows it rather
                // than swallowing it.
                throw AppErrorCodes.APP_SERVER_DEPLOYMENT_FAILED.getError(ex, "App Server Deployment Failed");
            }
        };
    }

    @Override
    protected DeployValidator<PCAppNode> getDeployValidator() {
        return PCAppNodeDeployValidator.INSTANCE();
    }
}
