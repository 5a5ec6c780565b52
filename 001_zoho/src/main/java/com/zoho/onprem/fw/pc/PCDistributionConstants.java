/*
 * Shared constants for node distribution: the server home and gRPC config file paths, -1 default
 * ids, and slash-separated keys under /node that name each stored distribution setting.
 */
package com.zoho.onprem.fw.pc;

import java.nio.file.Path;
import java.nio.file.Paths;

public interface PCDistributionConstants {
    /**
     * Evaluated once, when the interface is initialized, so server.home must already be set by
     * then; later changes to the property are not seen here.
     */
    Path SERVER_HOME = Paths.get(System.getProperty("server.home"));
    /**
     * Resolves to server.home/conf/PC/GRPC/grpc_config.json, made absolute.
     */
    Path GRPC_CONFIG_PATH = Paths.get(SERVER_HOME.toString(), "conf", "PC", "GRPC", "grpc_config.json").toAbsolutePath();
    /**
     * -1 marks a node, server or deploy id that has not been assigned.
     */
    Long DEFAULT_NODE_ID = -1L;
    Long DEFAULT_SERVER_ID = -1L;
    Long DEFAULT_DEPLOY_ID = -1L;

    /**
     * Deployment-state keys sit under /node/deployment, while identity and role keys sit directly
     * under /node.
     */
    String DEPLOY_ID_KEY = "/node/deployment/deploy_id";
    String NODE_ID_KEY = "/node/node_id";
    String NODE_TYPE_KEY = "/node/node_type";

    String NODE_IS_DISTRIBUTED = "/node/deployment/is_distributed";

    String NODE_IS_CONFIGURED_KEY = "/node/deployment/is_configured";

    String NODE_IS_REGISTERED_KEY = "/node/deployment/is_registered";
    String NODE_IS_DEPLOYED_KEY = "/node/deployment/is_deployed";
    String NODE_IS_DELETED_KEY = "/node/deployment/is_deleted";
    String NODE_IS_AUTO_REGISTER_KEY = "/node/deployment/is_autoregister";
    String NODE_IS_PRIMARY_APP = "/node/deployment/is_primary_app";

    String NODE_ROLE_KEY = "/node/node_role";
    String NODE_SERVER_TYPE_ID = "/node/server_type_id";

    String PARENT_NODE_ID_KEY = "/node/parent_node_id";
    String SERVER_ID_KEY = "/node/server_id";

    String NODE_IS_CACHE_NODE_KEY = "/node/is_cache_node";
    String NODE_LEADER_ID_KEY = "/node/leader_id";

    String DEFAULT_NODE_NAME = "DEFAULT";
    String DEFAULT_MACHINE_NAME = "DEFAULT";
}
