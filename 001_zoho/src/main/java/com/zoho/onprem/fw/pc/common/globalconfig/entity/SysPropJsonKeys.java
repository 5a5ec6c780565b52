/*
 * JSON field names that PCSysPropEntity attaches to its fields through @JsonKey annotations.
 */
package com.zoho.onprem.fw.pc.common.globalconfig.entity;

public interface SysPropJsonKeys {
    String ID = "id";
    String PROPERTY_KEY = "propertyKey";

    String PROPERTY_VALUE = "propertyValue";
    String DESCRIPTION = "description";
    String LAST_UPDATED_BY = "lastUpdatedBy";
    String LAST_UPDATED_TIME = "lastUpdatedTime";
}
