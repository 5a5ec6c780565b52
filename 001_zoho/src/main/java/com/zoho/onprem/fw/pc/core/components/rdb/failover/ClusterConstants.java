/*
 * Holds the paths, property keys, cluster type values and action names used by failover code.
 * Script and config locations sit under the server home; the keys name entries in failover
 * properties and database settings.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.failover;

import java.nio.file.Path;
import java.nio.file.Paths;

public interface ClusterConstants {



    /**
     * This is evaluated when the interface is first initialized, so the server.home system
     * property must already be set; Paths.get rejects a null string.
     */
    Path SERVER_HOME = Paths.get(System.getProperty("server.home"));

    Path FAILOVER_CONF_PATH = SERVER_HOME.resolve("conf").resolve("PC").resolve("failover.properties");

    Path PREPARE_SCRIPT_PATH = Paths.get(SERVER_HOME.toString(), "pgsql", "bin", "prepare.sh");

    Path REGISTER_SCRIPT_PATH = Paths.get(SERVER_HOME.toString(), "pgsql", "bin", "register.sh");

    /**
     * Passed to register.sh as the superuser argument by ClusterSetupUtil.
     */
    String SUPERUSER_NAME = "postgres";

    String SOURCE_HOST_KEY = "source.host";

    String CLUSTER_NODE_ID_KEY = "cluster.node.id";

    String CLUSTER_SERVER_ID_KEY = "cluster.server.id";

    String CLUSTER_NODE_NAME_KEY = "cluster.node.name";

    String CLUSTER_HOST_KEY = "cluster.host";

    String CLUSTER_PORT_KEY = "cluster.port";

    String CLUSTER_PRIMARY_HOST_KEY = "cluster.primary.host";

    String CLUSTER_PRIMARY_PORT_KEY = "cluster.primary.port";

    String CLUSTER_PEER_HOST = "cluster.peer.host";

    String CLUSTER_PEER_PORT = "cluster.peer.port";

    String PRIMARY_DB_NODE_ID_KEY =  "pc.primary.database.node.id";

    String STANDBY_DB_NODE_ID_KEY =  "pc.standby.database.node.id";

    String CLUSTER_DB_SERVER_ID = "pc.database.instance.id";

    String PEER_CLUSTER_DB_SERVER_ID = "pc.peer.database.instance.id";

    String PEER_CLUSTER_DATA_PATH =  "peer.postgres.data.path";

    String CLUSTER_TYPE_KEY = "cluster.type";

    /**
     * These are the values of cluster.type. ClusterSetupUtil maps DC to the primary role and any
     * other value to secondary.
     */
    String CLUSTER_TYPE_DC = "DC";

    String CLUSTER_TYPE_DR = "DR";

    String CLUSTER_GET_DETAILS = "get_cluster_details";

    String ACTION_CONFIGURE = "configure";

    String ACTION_SET_DC_DETAILS_IN_DR = "set_dc_details_in_dr";

    String ACTION_GET_INSTALL_DIR = "get_install_dir";

    String ACTION_REMIGRATE_DC = "remigrate_dc";

    String ACTION_DELETE_DR = "delete_dr";


}
