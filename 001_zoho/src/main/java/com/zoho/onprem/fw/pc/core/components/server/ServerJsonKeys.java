/*
 * JSON key names for server fields. ServerEntity uses several of them in its JsonKey annotations,
 * alongside the keys inherited from CommonJsonKeys.
 */
package com.zoho.onprem.fw.pc.core.components.server;

import com.zoho.onprem.fw.pc.common.component.config.CommonJsonKeys;

public interface ServerJsonKeys extends CommonJsonKeys {
    String SERVER_ID = "serverId";
    String SERVER_NAME = "serverName";
    String HOSTNAME = "hostName";
    String SERVER_IP = "serverIP";
    String OS_TYPE = "osType";
    String CONFIGURED_NODES = "nodes";
}
