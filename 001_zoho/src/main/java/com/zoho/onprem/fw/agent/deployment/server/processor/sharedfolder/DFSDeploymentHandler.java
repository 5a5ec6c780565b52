package com.zoho.onprem.fw.agent.deployment.server.processor.sharedfolder;

import com.google.protobuf.Any;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.util.GrpcUtil;
import com.zoho.onprem.fw.agent.deployment.server.processor.failover.util.DatabaseArchiveExtractor;
import com.zoho.onprem.fw.pc.common.filesync.dfs.DFSLogger;
import com.zoho.onprem.fw.util.FileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class facilitates the DFS Configuration by extracting the DFS migration archive
 * placed in the server home and copying the extracted files into the installation.
 */
public class DFSDeploymentHandler {

    private static final Logger LOGGER = DFSLogger.getInstance().getLogger(DFSDeploymentHandler.class.getName());
    /**
     * Class loading fails if the server.home system property is unset, because Paths.get rejects a
     * null string.
     */
    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));

    /**
     * This method configures DFS on the node by performing the following steps:
     * <ul>
     *   <li>Extracts the DFS migration archive from the server home into a temporary folder.</li>
     *   <li>Copies the extracted lib, bin and conf files into the installation.</li>
     *   <li>Deletes the temporary folder.</li>
     * </ul>
     *
     * @param request AgentRequest containing the metadata required for DFS configuration.
     * @throws Exception if any step fails during extraction or copying.
     */
    public static void handleDFSConfiguration(AgentRequest request) throws Exception {

        String grpcPort = (String) GrpcUtil.unpackAny((Any) request.getReqBodyMap().get("GRPC_PORT"), String.class);
        String serverId = (String) GrpcUtil.unpackAny((Any) request.getReqBodyMap().get("SERVER_ID"), String.class);
        String installPath = (String) GrpcUtil.unpackAny((Any) request.getReqBodyMap().get("INSTALL_PATH"), String.class);

        // The port and server id are parsed before extraction, so a non-numeric value throws
        // NumberFormatException before any file is extracted or copied.
        int port = Integer.parseInt(grpcPort);
        Long distServerId = Long.parseLong(serverId);
        String zipFile = SERVER_HOME.resolve("DFS_Migration.zip").toString();
        // The archive is always DFS_Migration.zip in the server home, and it is unpacked into
        // dfs_tmp beside it.
        String zipFileTarget = SERVER_HOME.resolve("dfs_tmp").toString();
        DatabaseArchiveExtractor.extract(zipFile, zipFileTarget);

        // This must name the same folder as zipFileTarget, or the copy reads the wrong place and
        // the deletion misses the extracted files.
        Path dfsTempFolderPath = SERVER_HOME.resolve("dfs_tmp");

        copyExtractedFiles(dfsTempFolderPath);
        // The temporary folder is deleted only after every copy succeeds, so any copy exception
        // leaves dfs_tmp behind.
        FileUtils.deleteDirectory(dfsTempFolderPath);
        LOGGER.log(Level.INFO, "DFS deployment completed successfully. Server ID: {0} , GRPC Port: {1}", new Object[]{distServerId, port});
    }

    /**
     * This method is used to copy extracted files to specific directories.
     * @param extractedPath The path to the extracted files.
     */
    private static void copyExtractedFiles(Path extractedPath) throws Exception {

        // The lib and conf folders may be absent from the archive and are copied only when
        // present.
        if(Files.exists(extractedPath.resolve("lib"))){
            FileUtils.copyFolderRecursively(extractedPath.resolve("lib"), SERVER_HOME.resolve("lib"), Set.of(), Set.of());
        }

        // Only these bin scripts are copied, each overwriting the installed file; others in the
        // extracted bin are ignored and missing ones are skipped.
        String[] binFilesArray={"db_utils.sh","dfs-starter.sh","rejoin_dc.sh","promote_dc.sh","jreCorrector.sh","setCommonEnv.sh"};

        for (String customFiles :binFilesArray) {
            Path sourceBinFileToMove = extractedPath.resolve("bin").resolve(customFiles);
            if(Files.exists(sourceBinFileToMove)) {
                Files.copy(sourceBinFileToMove, SERVER_HOME.resolve("bin").resolve(customFiles), StandardCopyOption.REPLACE_EXISTING);
            }
        }


        if(Files.exists(extractedPath.resolve("conf"))){
            FileUtils.copyFolderRecursively(extractedPath.resolve("conf"), SERVER_HOME.resolve("conf"), Set.of(Paths.get("PC", "GRPC", "grpc_config.json").toString()), Set.of());
        }
    }

    private DFSDeploymentHandler() {
    }
}
