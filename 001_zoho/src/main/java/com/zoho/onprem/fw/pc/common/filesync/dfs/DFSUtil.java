package com.zoho.onprem.fw.pc.common.filesync.dfs;

import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.pc.common.ear.PCEnDecryptUtil;
import com.zoho.onprem.fw.pc.common.filesync.FileSyncPathUtil;
import com.zoho.onprem.fw.pc.common.filesync.PCGrpcFileTransfer;
import com.zoho.onprem.fw.pc.common.filesync.ParserFactory;
import com.zoho.onprem.fw.pc.common.filesync.dfs.config.DFSNode;
import com.zoho.onprem.fw.pc.common.filesync.dfs.config.DFSNodeService;
import com.zoho.onprem.fw.pc.common.filesync.merger.FileMergeUtil;
import com.zoho.onprem.fw.pc.core.components.dbfailover.DBFailOverUtil;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment.interceptor.AgentClientInterceptor;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.MigrationEntityManager;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.grpc.commons.client.GrpcChannelConfig;
import com.zoho.toolkit.grpc.filesync.FileTransfer;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DFSUtil
{

    private static final Logger LOGGER = Logger.getLogger(DFSUtil.class.getName());
    /**
     * Read once at class load; if server.home is unset, Paths.get throws and the class cannot
     * initialise.
     */
    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));
    /**
     * One channel shared by all callers; it is replaced only through getChannel(true).
     */
    private static GrpcChannel grpcChannel = null;

    /**
     * Checks if there is at least one remote DFS node configured.
     *
     * @return true if a remote DFS node is configured, false otherwise
     */
    public static boolean isRemoteDFSConfigured()
    {
        try {
            // Any one configured node counts as configured; an error reading the configuration
            // counts as not configured.
            Optional<DFSNode> details = DFSNodeService.INSTANCE().getNodeConfigManager().getAll().stream().findAny();
            return details.isPresent();

        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "[PC][DFS] Error while checking remote DFS configuration", exp);
            return false;
        }
    }

    /**
     * Transfers a single file or folder to the remote DFS server if remote DFS is configured.
     * If remote DFS is not configured, the method silently returns without any operation.
     * On failure the gRPC channel is recreated.
     *
     * @param fileSyncInfo The file sync configuration containing the relative path
     *                     to the file/folder to be transferred
     * @param throwException whether a failure is rethrown
     * @throws RuntimeException if the transfer fails and throwException is true
     */
    public static void transferToRemoteDFS(FileSyncInfo fileSyncInfo, boolean throwException)
    {
        try {
            if (!isRemoteDFSConfigured()) {
                return;
            }
            // The remote copy keeps the same relative path as the local file under server.home.
            String relativeTargetPath = fileSyncInfo.getRelativeFile();
            FileTransfer.newFileTransfer("dfs_dir", getChannel(false))
                .sendFile(Paths.get(System.getProperty("server.home"), fileSyncInfo.getRelativeFile()).toAbsolutePath().normalize(), relativeTargetPath);
        } catch (Exception exp) {
            // Every failure rebuilds the channel so the next call starts on a fresh connection. If
            // the rebuild also fails and throwException is set, the rebuild error is what
            // propagates.
            try {
                LOGGER.log(Level.INFO, "[PC][DFS] Remote DFS transfer failed", exp);
                if ("UNAVAILABLE: io exception".equalsIgnoreCase(exp.getMessage())) {
                    LOGGER.log(Level.INFO, "[PC][DFS] Marking gRPC channel for recreation on next use");
                    getChannel(true);
                }
                getChannel(true);
            } catch (Exception newError) {
                LOGGER.log(Level.INFO, "[PC][DFS] Error while recreating gRPC channel after transfer failure", newError);
                if (throwException) {
                    throw new RuntimeException(newError);
                }
            }
            if (throwException) {
                throw new RuntimeException(exp);
            }
        }
    }

    /**
     * Pulls a single file or folder from the remote DFS server to the local server home.
     *
     * If the pull fails, it is logged and the method returns without throwing an exception.
     *
     * Files with merge rules are downloaded to a temporary ".incoming" file next to the
     * target and merged with the local file if required.
     *
     * @param fileSyncInfo The file sync configuration containing the relative path
     *                     and metadata of the file/folder to be pulled
     */
    public static void getFromRemoteDFS(FileSyncInfo fileSyncInfo)
    {
        // There is no configuration check here, so with no node getChannel throws and the failure
        // is only logged, without the exception.
        try {
            downloadWithMerge(fileSyncInfo, fileSyncInfo.getRelativeFile());
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "[PC][DFS] Unable to pull file from remote DFS for file: {0}", fileSyncInfo.getRelativeFile());
        }
    }

    /**
     * Replicates files and folders from the remote DFS server to the local server home
     * based on the provided file sync configuration.
     *
     * This method:
     * 1. Parses the file sync configuration file
     * 2. Looks up the remote DFS node configuration
     * 3. Downloads all configured files/folders from the DFS directory into the local DFS folder
     *
     * If no remote DFS node is configured, this operation performs no action (returns silently).
     *
     * If replication fails:
     * - If 'skip.remote.dfs.error.on.startup=true', the error is ignored
     * - Otherwise, a RuntimeException is thrown with the error details
     *
     * @param configFile The path to the configuration file containing file sync details
     * @throws RuntimeException if parsing, lookup or file transfer fails
     *                          (when skip.remote.dfs.error.on.startup=false)
     */
    public static void getFromRemoteDFS(Path configFile)
    {
        try {
            LOGGER.log(Level.INFO, "[PC][DFS] Going to replicate files/folders from Remote DFS.");
            List<FileSyncInfo> syncInfoList = ParserFactory.getFileSyncConfigParser().parseFile(configFile.toFile());
            // Only one node is used; when several exist, which one is unspecified.
            DFSNode details = DFSNodeService.INSTANCE().getNodeConfigManager().getAll().stream().findAny().orElse(null);
            if (details == null) {
                LOGGER.log(Level.INFO, "[PC][DFS] No enabled remote DFS configuration found. Skipping pull operation.");
                return;
            }
            syncInfoList.forEach(fileSyncInfo -> {
                try {
                    LOGGER.log(Level.INFO, "[PC][DFS] Replicating file/folder from DFS. INFO : {0}", fileSyncInfo.toString());
                    // Pulled into the local DFS folder, for example "conf/a.xml" lands at
                    // "pclocaldfs/conf/a.xml" under server home.
                    downloadWithMerge(fileSyncInfo, "pclocaldfs/" + FileSyncPathUtil.toCanonicalRelativePath(fileSyncInfo.getRelativeFile()));
                } catch (Exception exp) {
                    // Wrapping lets the checked exception leave the lambda; the first failure
                    // stops the remaining entries and reaches the outer catch.
                    throw new RuntimeException(exp);
                }
            });
            LOGGER.log(Level.INFO, "[PC][DFS] Replication from Remote DFS completed. Total files/folders replicated: {0}", syncInfoList.size());
        } catch (Exception exp) {
            LOGGER.log(Level.INFO, "[PC][DFS] Unable to pull files from remote DFS", exp);
            // The default is false, so startup fails on any replication error unless this property
            // is set.
            if (DBFailOverUtil.getINSTANCE().getBooleanProperty("skip.remote.dfs.error.on.startup", false)) {
                LOGGER.log(Level.INFO, "[PC][DFS] Skipping remote DFS error on startup as per configuration");
                return;
            }
            throw new RuntimeException(exp);
        }
    }

    /**
     * Only single files with merge rules are merged. A null isFolder counts as a file, and a null
     * relative path skips merging.
     */
    private static boolean shouldApplyMerge(FileSyncInfo syncInfo)
    {
        return syncInfo != null && syncInfo.getMergeRules().isPresent() && !Boolean.TRUE.equals(syncInfo.isFolder()) && syncInfo.getRelativeFile() != null;
    }

    /**
     * For example, target "conf/a.xml" gives "conf/a.xml.incoming" in the same directory.
     */
    private static Path createIncomingPath(Path target)
    {
        String fileName = target.getFileName().toString();
        String tempName = fileName + ".incoming";
        return target.resolveSibling(tempName);
    }

    private static void downloadWithMerge(FileSyncInfo fileSyncInfo, String relativeTargetPath) throws Exception
    {
        if (shouldApplyMerge(fileSyncInfo)) {
            Path targetFile = SERVER_HOME.resolve(relativeTargetPath).toAbsolutePath().normalize();
            Path incomingFile = createIncomingPath(targetFile);
            // SERVER_HOME is made absolute because relativize needs two absolute paths. With home
            // /opt/s, this relativizes to "pclocaldfs/conf/a.xml.incoming".
            String relativeIncomingPath = FileSyncPathUtil.toCanonicalRelativePath(SERVER_HOME.toAbsolutePath().relativize(incomingFile));
            PCGrpcFileTransfer.getInstance().getFromNode(fileSyncInfo, "dfs_dir", relativeIncomingPath, getChannel(false));
            // The local target is handed to the merge only after the download into the incoming
            // file has returned.
            FileMergeUtil.mergeIfRequired(fileSyncInfo, targetFile, incomingFile);
        } else {
            PCGrpcFileTransfer.getInstance().getFromNode(fileSyncInfo, "dfs_dir", relativeTargetPath, getChannel(false));
        }
    }

    public static synchronized GrpcChannel getChannel(boolean reload) throws Exception
    {
        // Checked on every call, even when a channel is cached, so removing the node configuration
        // makes every later call throw.
        Optional<DFSNode> details = DFSNodeService.INSTANCE().getNodeConfigManager().getAll().stream().findAny();
        if (details.isEmpty()) {
            throw new RuntimeException("[PC][DFS] No enabled remote DFS configuration found");
        }
        // The access token is decrypted only when the channel is built; a changed token needs
        // reload=true to take effect.
        if (grpcChannel == null || reload) {
            LOGGER.log(Level.INFO, "[PC][DFS] Creating new gRPC channel to remote DFS node");
            // The endpoint name is keyed by the DFS details id, so each node gets a distinct
            // channel name.
            grpcChannel = GrpcChannel.newChannel("channel_endpoint_dfs_" + details.get().getPcDfsDetails().getId(),
                GrpcChannelConfig.builder()
                    .hostAddress(details.get().getServerEntity().getIp())
                    .port(details.get().getGrpcEntity().getGrpcPort())
                    .globalClientInterceptors(List.of(AgentClientInterceptor.builder().accessToken(PCEnDecryptUtil.getDefaultInstance().decrypt(details.get().getGrpcEntity().getAccessToken())).build()))
                    .build()).createChannel();
        }
        return grpcChannel;
    }
    public static String getServerIP(LongSupplier serverIdSupplier) throws Exception {
        long serverId = serverIdSupplier.getAsLong();
        // Throws NoSuchElementException when no server row has this id.
        return MigrationEntityManager.getServerEntityManager().get(serverId).orElseThrow().getIp();
    }

}
