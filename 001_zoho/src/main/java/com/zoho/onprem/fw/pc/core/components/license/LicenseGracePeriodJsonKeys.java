/*
 * Holds the JSON key names that PCNodeGracePeriodTracker binds to its fields through @JsonKey.
 */
package com.zoho.onprem.fw.pc.core.components.license;

public interface LicenseGracePeriodJsonKeys {
    public static final String GRACE_PERIOD_EXPIRY_DATE = "gracePeriodExpiryDate";
    public static final String GRACE_PERIOD_START_DATE = "gracePeriodStartDate";
    public static final String NODE_ID = "nodeId";
}
