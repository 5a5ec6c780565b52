/*
 * Two-state reachability flag carried as an int code, with ACTIVE as 1 and INACTIVE as 2.
 */
package com.zoho.onprem.fw.pc.common.component.task.monitor;

import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;

public enum ActiveStatus {
    ACTIVE(1),
    INACTIVE(2);

    private final int statusCode;

    ActiveStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Scans the values in order; any other code, such as 0, throws the
     * UNKNOWN_ACTIVE_STATUS_CODE_ERROR runtime error instead of returning null.
     */
    public static ActiveStatus fromStatusCode(int statusCode) {
        for (ActiveStatus activeStatus : values()) {
            if (activeStatus.getStatusCode() == statusCode) {
                return activeStatus;
            }
        }
        throw PCCommonErrorCodes.UNKNOWN_ACTIVE_STATUS_CODE_ERROR.getRuntimeError("Unknown Active Status Code");
    }

}
