/*
 * Lists the JSON key names for application node fields, and inherits the server-level keys from
 * ServerJsonKeys. PCAppNodeDetails takes its JsonKey values from these constants, except for the
 * server ID key.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.config.node;

import com.zoho.onprem.fw.pc.core.components.server.ServerJsonKeys;

public interface PCAppNodeJSONKeys extends ServerJsonKeys {
    String ID = "id";
    String SSL_ID = "sslId";
    String APP_ROLE= "appRole";
    String UNIQUE_ID = "uniqueID";
    String INSTALL_PATH = "installPath";
    String BUILD_VERSION = "buildVersion";
    String STATUS_CODE = "statusCode";
    String STATUS_UPDATED_TIME = "statusUpdatedTime";
    String REPL_STATUS = "replStatus";
    String REPL_STATUS_UPDATED_TIME = "replStatusUpdatedTime";
    String LEADER_PRIORITY = "leaderPriority";
    String DEPLOYMENT_TYPE = "deploymentType";

}
