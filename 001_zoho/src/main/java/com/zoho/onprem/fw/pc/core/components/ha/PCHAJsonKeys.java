/*
 * Names of the JSON keys that PCHANodeDetails fields map to.
 */
package com.zoho.onprem.fw.pc.core.components.ha;

public interface PCHAJsonKeys {

  String ID = "id";

  String IP_ADDRESS = "ipAddress";

  String MODE = "mode";

  String LAST_UPDATED_TIME = "lastUpdatedTime";
}
