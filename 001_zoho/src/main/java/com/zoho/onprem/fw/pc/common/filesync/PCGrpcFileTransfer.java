package com.zoho.onprem.fw.pc.common.filesync;

import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.pc.common.filesync.dfs.DFSUtil;
import com.zoho.onprem.fw.pc.common.filesync.pclocaldfs.FileManifestManager;
import com.zoho.onprem.fw.pc.common.filesync.pclocaldfs.FileSyncConfigManager;
import com.zoho.onprem.fw.pc.core.components.grpc.GRPCExceptionHandler;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.errorcode.AppErrorCodes;
import com.zoho.onprem.fw.pc.core.components.multiapp.grpc.AppGrpcChannelManager;
import com.zoho.onprem.fw.pc.core.leaderservice.handlers.LeaderPromotionHandler;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.grpc.filesync.FileTransfer;
import com.zoho.toolkit.grpc.filesync.FileTransferOptions;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for transferring files between PC nodes using {@link FileTransfer}.
 */
public class PCGrpcFileTransfer {
    /**
     * Created eagerly at class load, so every getInstance() call returns this same object.
     */
    private static PCGrpcFileTransfer INSTANCE = new PCGrpcFileTransfer();
    /**
     * Resolved once at class load. If "server.home" is unset, Paths.get(null) throws, and this
     * class then fails to initialize.
     */
    private static final String SERVER_HOME = Paths.get(System.getProperty("server.home")).toString();
    private static final Logger LOGGER = Logger.getLogger(PCGrpcFileTransfer.class.getName());

    private PCGrpcFileTransfer() {
    }

    public static PCGrpcFileTransfer getInstance() {
        return INSTANCE;
    }

    private PCAppNode getSharedNode() {
        return PCAppDistribution.INSTANCE().getPrimaryAppNode();
    }

    /**
     * Transfers file from the current node to shared node.
     * <p>
     * The file to be transferred is mapped to "dfs_dir" directory in the target shared node.
     * </p>
     * Note : Any exception occur while performing file transfer would be logged and it would be
     * under the hood. This is the behaviour of the method which could be customized using
     * {@link #transferToSharedNode(FileSyncInfo fileSyncInfo, boolean throwException)} with a flag for
     * throwing exception.
     * <br />
     * This is the safe recommended usage for user convenience. The reason being that if there is
     * an error on sending files to shared node, the same error should not disrupt the program execution.
     * Ex: connection lost / shared node is down etc.
     * </br>
     *
     * @param fileSyncInfo file which has to be transferred
     */
    public void transferToSharedNode(@NonNull FileSyncInfo fileSyncInfo) {
        // Defaults to false, so failures are logged and never reach the caller.
        transferToSharedNode(fileSyncInfo, false);
    }

    /**
     * Transfers file from the current node to shared node.
     * <p>
     * The file to be transferred is mapped to "dfs_dir" directory in the target shared node.
     * </p>
     * Note : If exception occur while performing file transfer and {@code throwException} is false
     * then it is handled under the hood. If {@code throwException} is true, then it is propagated
     * to user.
     * <p>
     * True could be provided for {@code throwException} when user needs the exception to be propagated
     * and handle the same which is not the recommended/safe usage
     * </p>
     *
     * @param fileSyncInfo   file which has to be transferred
     * @param throwException if true, the exception would be propagated to user else would be handled
     *                       under hood
     */
    public void transferToSharedNode(@NonNull FileSyncInfo fileSyncInfo, boolean throwException) {
        try {
            // Critical files never go to the shared node. They are recorded in the DB manifest
            // instead, and getFromSharedNode skips them the same way.
            if (FileSyncConfigManager.INSTANCE.isCriticalFile(fileSyncInfo.getRelativeFile())) {
                LOGGER.log(Level.INFO, "[PC][FILESYNC] File {0} is marked as critical file. Hence skipping replication to shared node and adding to DB manifest", new Object[]{fileSyncInfo.getRelativeFile()});
                FileManifestManager.INSTANCE().addFileToManifest(fileSyncInfo);
                return;
            }

            // With leader election on, the remote DFS channel is the target. Otherwise the primary
            // app node's channel is used.
            if (PCAppDistribution.INSTANCE().isLeaderElectionEnabled()) {
                if (DFSUtil.isRemoteDFSConfigured()) {
                    // An empty target path makes transferToNode fall back to the file's own
                    // relative path. For example, "conf/a.xml" lands at "conf/a.xml" under
                    // dfs_dir.
                    transferToNode(fileSyncInfo, "dfs_dir", "", DFSUtil.getChannel(true));
                } else {
                    LOGGER.log(Level.INFO, "[PC][FILESYNC] Remote DFS is not configured. Aborting replication to shared node");
                }
            } else {
                transferToNode(fileSyncInfo, "dfs_dir", "", AppGrpcChannelManager.getInstance().get(getSharedNode().getId()));
            }

        } catch (Exception ex) {
            // Every failure is logged, including one rethrown by handleException. It reaches the
            // caller, wrapped, only when throwException is true.
            LOGGER.log(Level.INFO, "[PC][FILESYNC] Failed to replicate file to shared node. INFO : {0}", new Object[]{fileSyncInfo.toString()});
            if (throwException) {
                // Gets propagated to the user
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Transfers file from the current node to the specified node.
     * <p>
     * The file to be transferred is mapped to "base_dir" directory in the target node.
     * </p>
     * Note : Any exception occur while performing file transfer would be propagated to the user.
     *
     * @param fileSyncInfo       file which has to be transferred
     * @param relativeTargetPath relative path of the dir where file should be placed in the target node
     * @param nodeId             id of the node
     */
    public void transferToNode(@NonNull FileSyncInfo fileSyncInfo, @NonNull String relativeTargetPath, Long nodeId) {
        // The node id is resolved to a channel here, before delegating.
        transferToNode(fileSyncInfo, relativeTargetPath, AppGrpcChannelManager.getInstance().get(nodeId));
    }

    /**
     * Transfers file from the current node to the specified node.
     * <p>
     * The file to be transferred is mapped to "base_dir" directory in the target node.
     * </p>
     *
     * @param fileSyncInfo       file which has to be transferred
     * @param relativeTargetPath relative path of the dir where file should be placed in the target node
     * @param grpcChannel        gprc-channel
     */
    public void transferToNode(@NonNull FileSyncInfo fileSyncInfo, @NonNull String relativeTargetPath, GrpcChannel grpcChannel) {
        // Without an explicit alias, the target directory is base_dir.
        transferToNode(fileSyncInfo, "base_dir", relativeTargetPath, grpcChannel);
    }

    /**
     * Transfers file from the current node to the specified node.
     * <p>
     * The file could be explicitly mapped to some directory in the target node.
     * </p>
     *
     * @param fileSyncInfo       file which has to be transferred
     * @param mappingAlias       alias of the dir where file should be placed in the target node
     * @param relativeTargetPath relative path of the dir where file should be placed in the target node
     * @param grpcChannel        gprc-channel
     */
    public void transferToNode(@NonNull FileSyncInfo fileSyncInfo, @NonNull String mappingAlias, @NonNull String relativeTargetPath, GrpcChannel grpcChannel) {
        try {
            // A missing exclude list becomes an empty one. The error handler only logs and never
            // rethrows. The lock check is a case-insensitive substring match on the exception
            // message, and a null message counts as an unknown error.
            final FileTransferOptions fileTransferOptions = FileTransferOptions.builder().transferOption(fileSyncInfo.getTransferOption()).excludeFileFilter(fileSyncInfo.getExcludeList().orElseGet(ArrayList::new)).errorHandler((fileName, e) -> {
                if (e.getMessage() != null && e.getMessage().toLowerCase().contains("the process cannot access the file because it is being used by another process")) {
                    LOGGER.log(Level.INFO, "[PC] specified file {0} has been locked. hence skipping the replication", new Object[]{fileName});
                } else {
                    LOGGER.log(Level.INFO, "[PC] unknown exception {0}", new Object[]{fileName});
                    LOGGER.log(Level.INFO, "[PC] Unknown exception ", e);
                }
            }).build();
            // The source is resolved against SERVER_HOME, made absolute and normalized. For
            // example, "conf/../conf/a.xml" reads SERVER_HOME/conf/a.xml. An empty
            // relativeTargetPath reuses the source's relative path as the destination.
            FileTransfer.newFileTransfer(mappingAlias,
                            grpcChannel)
                    .sendFile(
                            Paths.get(SERVER_HOME, fileSyncInfo.getRelativeFile()).toAbsolutePath().normalize(),
                            StringUtils.defaultIfEmpty(relativeTargetPath, fileSyncInfo.getRelativeFile()),
                            fileTransferOptions);
        } catch (Exception ex) {
            // Whether the caller sees this failure depends on handleException.
            handleException(ex);
        }
    }

    /**
     * Transfers file from the shared node to the current node.
     * <p>
     * The file to be transferred is mapped to "dfs_dir" directory in the shared node.
     * There is a check which will ensure that the file being transferred is not a critical file,
     * for which the information about the file would have been stored in the DB manifest instead of
     * sending them to shared node.
     * </p>
     * Note : Any exception occur while performing file transfer would be logged and it would be
     * under the hood.
     * <br />
     * This is the safe recommended usage for user convenience. The reason being that if there is
     * an error on getting files from shared node, the same error should not disrupt the program execution.
     * Ex: connection lost / shared node is down etc.
     * </br>
     *
     * @param fileSyncInfo       file which has to be transferred
     * @param relativeTargetPath relative path of the dir where file should be placed in current node
     */
    public void getFromSharedNode(@NonNull FileSyncInfo fileSyncInfo, @NonNull String relativeTargetPath) {

        try {
            // A critical file is never pulled from the shared node. Pending critical files are
            // recovered instead.
            if (FileSyncConfigManager.INSTANCE().isCriticalFile(fileSyncInfo.getRelativeFile())) {
                LOGGER.log(Level.INFO, "[PC][FILESYNC] File {0} is marked as critical file. Hence skipping replication from shared node", new Object[]{fileSyncInfo.getRelativeFile()});
                LeaderPromotionHandler.recoverPendingCriticalFiles();
                return;
            }

            // The branches are ordered the reverse way from transferToSharedNode, but the routing
            // is the same: the primary node's id without leader election, the remote DFS channel
            // with it.
            if (!PCAppDistribution.INSTANCE().isLeaderElectionEnabled()) {
                getFromNode(fileSyncInfo, "dfs_dir", relativeTargetPath, getSharedNode().getId());
            } else {
                if (DFSUtil.isRemoteDFSConfigured()) {
                    getFromNode(fileSyncInfo, "dfs_dir", relativeTargetPath, DFSUtil.getChannel(false));
                } else {
                    LOGGER.log(Level.INFO, "[PC][FILESYNC] Remote DFS is not configured. Aborting replication from shared node");
                    // Returning here skips the success log below.
                    return;
                }
            }

            // This is reached only when getFromNode returned without throwing.
            LOGGER.log(Level.INFO, "[PC] Successfully replicated file: {0}", fileSyncInfo.getRelativeFile());
        } catch (Exception ex) {
            // Every exception stops here, and this method has no option to rethrow.
            LOGGER.log(Level.INFO, "[PC] Failed to replicate file from shared node. INFO : {0} . EX : {1}", new Object[]{fileSyncInfo.toString(), ex});
        }
    }

    /**
     * Transfers file from the specified node to the current node.
     * <p>
     * The file to be transferred is mapped to "base_dir" directory in the specified node.
     * </p>
     *
     * @param fileSyncInfo       file which has to be transferred
     * @param relativeTargetPath relative path of the dir where file should be placed in the current node
     * @param grpcChannel        gprc-channel
     */
    public void getFromNode(@NonNull FileSyncInfo fileSyncInfo, @NonNull String relativeTargetPath, GrpcChannel grpcChannel) {
        // Without an explicit alias, the source directory on the remote node is base_dir.
        getFromNode(fileSyncInfo, "base_dir", relativeTargetPath, grpcChannel);
    }

    /**
     * Transfers file from the specified node to the current node.
     * <p>
     * The file to be transferred is mapped to "base_dir" directory in the specified node.
     * </p>
     *
     * @param fileSyncInfo       file which has to be transferred
     * @param relativeTargetPath relative path of the dir where file should be placed in the current node
     * @param nodeId             id of the node
     */
    public void getFromNode(@NonNull FileSyncInfo fileSyncInfo, @NonNull String relativeTargetPath, Long nodeId) {
        getFromNode(fileSyncInfo, "base_dir", relativeTargetPath, nodeId);
    }

    /**
     * Transfers file from the specified node to the current node.
     * <p>
     * The file to be transferred is mapped to the directory with the given alias in the specified node.
     * </p>
     *
     * @param fileSyncInfo       file which has to be transferred
     * @param mappingAlias       alias of the dir where the file is located in the specified node
     * @param relativeTargetPath relative path of the dir where file should be placed in the current node
     * @param nodeId             id of the node
     */
    public void getFromNode(@NonNull FileSyncInfo fileSyncInfo, @NonNull String mappingAlias, @NonNull String relativeTargetPath, @NonNull Long nodeId) {
        // The node id is resolved to a channel before the transfer. The overload taking a channel
        // does the work.
        getFromNode(fileSyncInfo, mappingAlias, relativeTargetPath, AppGrpcChannelManager.getInstance().get(nodeId));
    }

    /**
     * Transfers file from the specified node to the current node.
     * <p>
     * The file to be transferred is mapped to the directory with the given alias in the specified node.
     * </p>
     *
     * @param fileSyncInfo       file which has to be transferred
     * @param mappingAlias       alias of the dir where the file is located in the specified node
     * @param relativeTargetPath relative path of the dir where file should be placed in the current node
     * @param grpcChannel        gprc-channel
     */
    public void getFromNode(@NonNull FileSyncInfo fileSyncInfo, @NonNull String mappingAlias, @NonNull String relativeTargetPath, @NonNull GrpcChannel grpcChannel) {
        try {
            // The options are the same as in transferToNode: an empty exclude list by default, and
            // a handler that only logs.
            final FileTransferOptions fileTransferOptions = FileTransferOptions.builder().transferOption(fileSyncInfo.getTransferOption()).excludeFileFilter(fileSyncInfo.getExcludeList().orElseGet(ArrayList::new))
                    .errorHandler((fileName, e) -> {
                        if (e.getMessage() != null && e.getMessage().toLowerCase().contains("the process cannot access the file because it is being used by another process")) {
                            LOGGER.log(Level.INFO, "[PC] specified file {0} has been locked. hence skipping the replication", new Object[]{fileName});
                        } else {
                            LOGGER.log(Level.INFO, "[PC] unknown exception {0}", new Object[]{fileName});
                            LOGGER.log(Level.INFO, "[PC] Unknown exception ", e);
                        }
                    }).build();

            // The remote path is the file's relative path unchanged. The local destination is
            // under SERVER_HOME and defaults to that same relative path when relativeTargetPath is
            // empty.
            FileTransfer.newFileTransfer(mappingAlias,
                            grpcChannel)
                    .getFile(
                            fileSyncInfo.getRelativeFile(),
                            Paths.get(SERVER_HOME,
                                            StringUtils.defaultIfEmpty(relativeTargetPath,
                                                    fileSyncInfo.getRelativeFile()))
                                    .toAbsolutePath()
                                    .normalize(), fileTransferOptions);
        } catch (Exception ex) {
            handleException(ex);
        }
    }

    /**
     * util method to handle grpc exceptions
     *
     * @param ex exception
     */
    public void handleException(Exception ex) {
        try {
            GRPCExceptionHandler.INSTANCE().handleError(ex);
        } catch (Exception e) {
            // Anything handleError throws is wrapped as GRPC_FILE_TRANSFER_FAILED and propagated.
            throw AppErrorCodes.GRPC_FILE_TRANSFER_FAILED.getRuntimeError(e, "Grpc File transfer failed");
        }
    }
}
