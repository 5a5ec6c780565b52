/*
 * Supplies the gRPC services for file sync: a single file-transfer service whose mappings expose
 * the server home directory and its pclocaldfs subdirectory.
 */
package com.zoho.onprem.fw.pc.common.filesync;

import com.zoho.onprem.fw.pc.core.components.grpc.GrpcServiceBundle;
import com.zoho.toolkit.grpc.filesync.FileTransferService;

import io.grpc.BindableService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class FileSyncServiceBundle implements GrpcServiceBundle {

    private static final Path SERVER_HOME = Paths.get(System.getProperty("server.home")).toAbsolutePath().normalize();
    /**
     * Both roots are made absolute and normalized once at class load, and DFS_HOME always lies
     * inside SERVER_HOME.
     */
    private static final Path DFS_HOME = Paths.get(SERVER_HOME.toString(), "pclocaldfs").toAbsolutePath().normalize();

    /**
     * File transfer service in this bundle supports fileMapping with 2 absolute locations,
     * keyed "base_dir" and "dfs_dir".
     */
    @Override
    public List<BindableService> getServices() {
        List<BindableService> serviceList = new ArrayList<>();
        serviceList.add(getGrpcFileTransferService());
        return serviceList;
    }

    public BindableService getGrpcFileTransferService() {
        // Each call builds a new service instance with its own mappings.
        FileTransferService fileTransferService = new FileTransferService();
        fileTransferService.fileMapping().addMapping("base_dir", SERVER_HOME);
        fileTransferService.fileMapping().addMapping("dfs_dir", DFS_HOME);
        return fileTransferService;
    }
}
