/*
 * Node lifecycle states carried as int codes 1 to 4, plus UNKNOWN as -1.
 */
package com.zoho.onprem.fw.pc.common.component.task.monitor;

import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;

public enum NodeStatus {
    ACTIVE(1), IN_GRACE_PERIOD(2), MARKED_AS_DELETED(3), DELETED(4),UNKNOWN(-1);

    /**
     * -1 maps to UNKNOWN, so only codes outside -1 and 1 to 4, such as 0 or 5, throw, and they
     * raise the same unknown-active-status error that ActiveStatus uses.
     */
    public static NodeStatus fromStatusCode(int statusCode) {
        for (NodeStatus nodeStatus : values()) {
            if (nodeStatus.getStatusCode() == statusCode) {
                return nodeStatus;
            }
        }
        throw PCCommonErrorCodes.UNKNOWN_ACTIVE_STATUS_CODE_ERROR.getRuntimeError("Unknown Active Status Code");
    }

    private final int statusCode;

    NodeStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
