/*
 * Brings a non-primary app node up to the version of its parent node. main starts the database
 * from conf, reads this node's id from conf/PC/distribution.json, and compares this node's version
 * slot with the parent's. When they differ, it opens a gRPC channel to the parent and pulls the
 * distribution files, then the JRE and lib trees into jre_new_opefw and lib_new_opefw for
 * PCPostUpgradeManager to swap in. Last, it records the parent's version against this node. The
 * exit code reports the outcome: 0 upgraded, 1 skipped, -1 failed.
 */
package com.zoho.onprem.fw.update.installer;

import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.onprem.fw.filesync.DefaulFileSyncInfo;
import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.pc.common.filesync.PCGrpcFileTransfer;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.GrpcEntity;
import com.zoho.onprem.fw.pc.core.components.grpc.PCGrpcAPI;
import com.zoho.onprem.fw.pc.core.components.grpc.client.GrpcConnectionConfig;
import com.zoho.onprem.fw.pc.core.components.grpc.interceptor.DefaultClientTokenInterceptor;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.update.installer.commons.CommonUtils;
import com.zoho.toolkit.grpc.filesync.constants.TransferOption;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class PCUpgradeManager implements PCUpgradeConstants {

    private static final Logger LOGGER = Logger.getLogger(PCUpgradeManager.class.getName());
    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));
    private static Path distributionJson = SERVER_HOME.resolve(Paths.get("conf", "PC", "distribution.json"));

    private static final String ARCHIVE_FILE_PREFIX = "dist_ppm_upgrade_";
    private static final String ARCHIVE_FILE_EXTENSION = ".7z";
    /**
     * Read from the PC config with a default of 5. It counts retries after the first attempt, so
     * the default allows up to six attempts of the file sync.
     */
    private static final Integer RETRY_COUNT = PCUtil.getConfig().getInt("pc.ppm.migration.retry.count", 5);
    public static void main(String[] args) throws Exception {

        LOGGER.log(Level.INFO, "------- PC UPGRADE MANAGER -------");
        if(!PCAppDistribution.INSTANCE().isPrimaryApp()){
            int exitCode = 0;
            try { // Initialize the DB
                PersistenceInitializer.initialize(SERVER_HOME.resolve(Paths.get("conf")).toString());
                // The node_id value is fetched as a string and stripped of any double quotes
                // before parsing, so a quoted "17" becomes 17.
                Long nodeId = Long.valueOf(CommonUtils.extractValueFromJSON(distributionJson, "node_id", String.class).replace("\"", ""));
                String[] currNodeDetail = PCUpgradeDataAccessUtil.getINSTANCE().getNodeDetails(nodeId);
                String[] parentNodeDetail = PCUpgradeDataAccessUtil.getINSTANCE().getParentNode();
                if (isUpgradeNeeded(currNodeDetail, parentNodeDetail)) {
                    LOGGER.log(Level.INFO, "------- UPGRADING TO 1 {0} -------", new Object[]{parentNodeDetail[PC_VERSION_IDX]});
                    invokeMigration(parentNodeDetail);
                    // The version is written only after all three transfers return, so any failed
                    // transfer leaves this node's recorded version unchanged.
                    PCUpgradeDataAccessUtil.getINSTANCE().updateBuildVersion(parentNodeDetail[PC_VERSION_IDX], nodeId);
                    LOGGER.log(Level.INFO, "------- UPGRADE SUCCESS -------");
                } else {
                    LOGGER.log(Level.INFO, "------- SKIPPING UPGRADE -------");
                    exitCode = 1;
                }
            } catch (Exception ex) {
                // Any failure is logged at INFO and turns into exit code -1, including one from
                // the lookups or the version update. The finally block stops the database before
                // System.exit runs.
                LOGGER.log(Level.INFO, "[PC] Problem while upgrading server {0}", ex);
                exitCode = -1;
            } finally {
                PersistenceInitializer.stopDB();
            }
            System.exit(exitCode);
        }
        else {

            LOGGER.log(Level.INFO, "------- SKIPPING UPGRADE FOR PRIMARY APP-------");
            System.exit(1);
        }
    }

    private static Boolean isUpgradeNeeded(String[] currNodeDetail, String[] parentNodeDetail) {
          // Any difference counts, not just a newer parent: 6000 against 6100 triggers an upgrade
          // in either direction, and only equal strings skip it.
          return !currNodeDetail[PC_VERSION_IDX]
                .equals(parentNodeDetail[PC_VERSION_IDX]);
    }

    private static void invokeMigration(String[] parentNodeDetail) throws Exception {
        String nodeId = parentNodeDetail[PC_ID_IDX];
        Integer grpcPort = Integer.valueOf(parentNodeDetail[PC_GRPC_PORT_IDX]);
        String grpcToken = parentNodeDetail[PC_GRPC_TOKEN_IDX];
        String host = parentNodeDetail[PC_HOSTNAME_IDX];
        GrpcEntity grpcEntity = GrpcEntity.builder().grpcPort(grpcPort).accessToken(grpcToken).useInterceptor(true).build();
        // The interceptor supplies the same decrypted token on each call and names the client as
        // the parent's host and gRPC port joined by a colon.
        GrpcConnectionConfig grpcConnectionConfig = GrpcConnectionConfig.createWithDefaultConfig(host, grpcEntity, new DefaultClientTokenInterceptor() {
            @NotNull
            @Override
            protected String getAccessToken() {
                return grpcToken;
            }

            @NotNull
            @Override
            protected String getClientName() {
                return host+":"+grpcPort;
            }
        });

        // Every transfer requests the channel named channel_ plus the parent id, so all three
        // share one key in the channel manager. Only the file sync retries; a failure pulling the
        // JRE or lib propagates straight to main.
        migrateFilesFromParent(nodeId, grpcConnectionConfig, RETRY_COUNT);
        migrateJREFromParent(nodeId, grpcConnectionConfig);
        migrateLibFromParent(nodeId, grpcConnectionConfig);
    }

    private static void migrateFilesFromParent(String nodeId, GrpcConnectionConfig grpcConnectionConfig, Integer retryCount){
        // First pulls the paths listed in conf/pc_ppm_filesync.txt. It then mirrors everything
        // else, using that same list read from local disk as the exclude list. The order matters
        // because readAllLines needs the list file to be present.
        try {
            // Migrate the new file sync
            PCGrpcFileTransfer.getInstance().getFromNode(FileSyncInfo.getDefaultFileSyncInfo(Paths.get("conf", "pc_ppm_filesync.txt").toString()) ,"",
                    PCGrpcAPI.INSTANCE().getChannelManager().getOrCreateChannel("channel_"+ nodeId, () -> grpcConnectionConfig));

            DefaulFileSyncInfo fileSyncInfo = DefaulFileSyncInfo.builder()
                    .relativeFile("")
                    .excludeList(new ArrayList<>(Files.readAllLines(SERVER_HOME.resolve("conf").resolve("pc_ppm_filesync.txt"))))
                    .transferOption(TransferOption.MIRROR)
                    .build();
            // Migrate the rest of distribution using the opposite filesync as mirror

            PCGrpcFileTransfer.getInstance().getFromNode(fileSyncInfo,"",
                    PCGrpcAPI.INSTANCE().getChannelManager().getOrCreateChannel("channel_"+ nodeId, () -> grpcConnectionConfig));
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[PC][UPGRADE] Problem while getting files from parent");
            // retryCount drops by one on each recursive call. Starting at 5, attempts run with 5,
            // 4, 3, 2, 1 and 0, and the failure at 0 is rethrown unchecked.
            if(retryCount <=0 ) {
                throw new RuntimeException(ex);
            }
            LOGGER.log(Level.INFO, "[PC][UPGRADE] Retrying after 5 seconds...");
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException ie) {
                // The interrupt flag is restored and the retry still runs. With the flag set, the
                // next Thread.sleep in a later retry throws at once, so those retries do not wait.
                Thread.currentThread().interrupt();
            }
            migrateFilesFromParent(nodeId, grpcConnectionConfig, retryCount - 1);
        }
    }

    private static void migrateJREFromParent(String nodeId, GrpcConnectionConfig grpcConnectionConfig){
        // The JRE tree lands in jre_new_opefw rather than over the live jre, leaving the swap to
        // PCPostUpgradeManager.
        PCGrpcFileTransfer.getInstance().getFromNode(FileSyncInfo.getDefaultFileSyncInfo("jre"),"jre_new_opefw",
                PCGrpcAPI.INSTANCE().getChannelManager().getOrCreateChannel("channel_"+ nodeId, () -> grpcConnectionConfig));
    }

    private static void migrateLibFromParent(String nodeId, GrpcConnectionConfig grpcConnectionConfig){
        // As with the JRE, the lib tree is staged under lib_new_opefw for the later swap.
        PCGrpcFileTransfer.getInstance().getFromNode(FileSyncInfo.getDefaultFileSyncInfo("lib"),"lib_new_opefw",
                PCGrpcAPI.INSTANCE().getChannelManager().getOrCreateChannel("channel_"+ nodeId, () -> grpcConnectionConfig));
    }
}
