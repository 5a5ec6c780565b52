/*
 * JSON key names for node, connection-detail and credential fields; it extends ServerJsonKeys so
 * one interface gives access to both key sets.
 */
package com.zoho.onprem.fw.pc.common.component.config.entity;

import com.zoho.onprem.fw.pc.core.components.server.ServerJsonKeys;

public interface NodeJsonKeys extends ServerJsonKeys {

    String NODE_ID = "nodeId";

    String NODE_NAME = "nodeName";

    String SERVER_TYPE = "serverType";

    String VERSION = "version";

    String CONNECTION_DETAILS = "connectionDetails";

    String SSL_ID = "sslId";

    String PORT = "port";

    String IS_SECURE_CONNECTION = "isSecureConnection";

    String CREDENTIAL = "credential";

    /**
     * The JSON name for NodeCredential's id, which is stored in its NODE_ID column.
     */
    String CREDENTIAL_ID = "credentialId";

    String USERNAME = "username";

    String PASSWORD = "password";

}
