/*
 * Static helpers that prepare the ColDB directory under the server home and read its gRPC
 * defaults. The master key and IV files are copied into ColDB from the server home only when ColDB
 * lacks them, so existing ColDB copies are kept. createDefaultGrpcEntity takes the default gRPC
 * port from ColDB's JSON config unless a configured port overrides it, and getColDBPath gives the
 * base path that both build on.
 */
package com.zoho.onprem.fw.controller;

import com.zoho.onprem.fw.pc.core.components.general.config.entity.GrpcEntity;
import com.zoho.onprem.fw.pc.util.PCUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.json.JSONTokener;

public class BundleControllerUtils {

    private static final Logger LOGGER = Logger.getLogger(BundleControllerUtils.class.getName());

    /**
     * Each of the two files is checked on its own. An existing ColDB copy is left alone, and a
     * missing server home copy is skipped without error, so ColDB can end up with both files, one
     * of them, or neither.
     */
    public static void copyMasterKeyAndIvIfNotPresent() throws IOException {
        Path masterIv = getColDBPath().resolve("masterIV");
        if(Files.notExists(masterIv)) {
            Path masterIV = PCUtil.getServerHome().resolve("masterIV");
            if (Files.exists(masterIV)) {
                LOGGER.log(Level.INFO, "[ColDB] Copying masterIV from {0} to ColDB directory. ", new Object[]{masterIV});
                Files.copy(masterIV, masterIv);
            }
        }
        Path masterKey = getColDBPath().resolve("masterKey");
        if(Files.notExists(masterKey)) {
            Path masterKeyFile = PCUtil.getServerHome().resolve("masterKey");
            if (Files.exists(masterKeyFile)) {
                LOGGER.log(Level.INFO, "[ColDB] Copying masterKey from {0} to ColDB directory.", new Object[]{masterKeyFile});
                Files.copy(masterKeyFile, masterKey);
            }
        }
    }

    public static GrpcEntity createDefaultGrpcEntity() throws Exception {
        // The file read is ColDB/conf/PC/GRPC/grpc_config.json. If the file is missing or the
        // grpc_servers.default.port key is absent, the exception reaches the caller.
        final Path grpcConfigPathPath = getColDBPath().resolve("conf").resolve("PC").resolve("GRPC").resolve("grpc_config.json");
        try (BufferedReader br = Files.newBufferedReader(grpcConfigPathPath)) {
            JSONTokener jt = new JSONTokener(br);
            JSONObject grpcConfig = new JSONObject(jt);
            int port = grpcConfig
                            .getJSONObject("grpc_servers")
                            .getJSONObject("default")
                            .getInt("port");
            // The controller.deployment.grpc.port setting wins, and the file's port is only the
            // fallback. For example, a file port of 9090 with the setting unset gives 9090.
            return GrpcEntity.builder()
                            .grpcPort(PCUtil.getConfig().getInt("controller.deployment.grpc.port", port))
                            .build();
        }
    }

    public static Path getColDBPath() {
        return PCUtil.getServerHome().resolve("ColDB");
    }

    public static boolean isEnabled() {
        return ControllerService.isEnabled();
    }
}
