/*
 * JSON key names shared by config entities for timestamps, the enabled flag and status fields.
 */
package com.zoho.onprem.fw.pc.common.component.config;

public interface CommonJsonKeys {
    String CREATED_TIME = "createdTime";
    String MODIFIED_TIME = "modifiedTime";
    String IS_ENABLED = "isEnabled";
    String ACTIVE_STATUS = "activeStatus";
    String NODE_STATUS = "nodeStatus";
}
