/*
 * Helpers for migration steps. They extract a zip archive into a directory while rejecting entries
 * that resolve outside it. They find the database node tied to a server id by scanning all stored
 * nodes, and load a server entity by id. They also rewrite the StartDBServer setting in a
 * configuration file through a search-and-replace task. Lookups go through the shared managers in
 * MigrationEntityManager.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.failover.migration;

import com.zoho.onprem.agent.tasks.impl.ConfFileTask;
import com.zoho.onprem.agent.tasks.impl.ConfFileTaskContext;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MigrationUtil {

    /**
     * Unzips the given zip file to the specified target directory.
     *
     * @param zipFilePath path to the zip file
     * @param targetDir   directory to extract contents into
     * @throws IOException if any error occurs during extraction
     */
    public static void unzipToDirectory(Path zipFilePath, Path targetDir) throws IOException {
        try (ZipFile zipFile = new ZipFile(zipFilePath.toFile())) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // normalize() folds away .. segments, so escaping entries fail the check below.
                // For example, targetDir /t with entry a/../../x gives /x, which does not start
                // with /t.
                Path entryDestination = targetDir.resolve(entry.getName()).normalize();

                // Ensure the extracted file is within the target directory (path traversal protection)
                if (!entryDestination.startsWith(targetDir)) {
                    throw new IOException("Bad zip entry: " + entry.getName());
                }

                // Directory entries only create the directory. File entries create their parent
                // first, since a zip may list a file before its directory entry or without one.
                if (entry.isDirectory()) {
                    Files.createDirectories(entryDestination);
                } else {
                    // Create parent directories if needed
                    Files.createDirectories(entryDestination.getParent());
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        // Any existing file at the destination is overwritten.
                        Files.copy(in, entryDestination, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * When no node has the server id, orElseThrow's NoSuchElementException comes out wrapped in a
     * RuntimeException; failures from the lookup itself arrive wrapped twice.
     */
    public static DBNode getDBNodeFromServerId(Long serverId){
        try {
            return getDBNodeFromServerIdOpt(serverId).orElseThrow();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Scans every stored node and returns the first whose connection details carry the server id,
     * or empty when none does.
     */
    public static Optional<DBNode> getDBNodeFromServerIdOpt(Long serverId){
        try {
            return MigrationEntityManager.getDBNodeEntityManager()
                    .getAll().stream()
                    .filter(dbNode -> dbNode.getNodeConnDetails().getServerId().equals(serverId))
                    .findFirst();
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    public static ServerEntity getServerEntityFromId(Long serverID) throws Exception {
        // Exceptions from this lookup reach the caller unwrapped, unlike in the node lookups
        // above.
        return (ServerEntity) MigrationEntityManager.getServerEntityManager().get(serverID).get();
    }

    public static void updateStartDBParam(Path filePath, Boolean value) throws Exception{
        Map<String, String> dbStartupProps = new HashMap<>();
        // Maps the pattern .*StartDBServer.* to a complete configuration element. With value true,
        // the replacement is <configuration name="StartDBServer" value="true"/>. A null value
        // becomes the text null.
        dbStartupProps.put(".*StartDBServer.*", "<configuration name=\"StartDBServer\" value=\""+value+"\"/>");

        ConfFileTaskContext startDBUpdateContext = ConfFileTaskContext.builder()
                .filePath(filePath.toString())
                .searchAndReplaceList(dbStartupProps)
                .build();
        // Runs the edit at once; failures from the task reach the caller.
        ConfFileTask.builder().taskContext(startDBUpdateContext).build().executeTask();

    }


}
