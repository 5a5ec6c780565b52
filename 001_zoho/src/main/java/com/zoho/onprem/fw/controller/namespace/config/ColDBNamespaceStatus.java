/*
 * Lifecycle states of a namespace mapping, each paired with the integer stored in the STATUS
 * column.
 */
package com.zoho.onprem.fw.controller.namespace.config;

import com.zoho.onprem.fw.pc.error.ControllerErrorCodes;

public enum ColDBNamespaceStatus {

    IN_QUEUE(1), ASSIGNED(2), COMPLETED(3);

    private final int statusId;

    ColDBNamespaceStatus(int statusId) {
        this.statusId = statusId;
    }

    public int getStatusId() {
        return this.statusId;
    }

    /**
     * Scans the values in order. For example, 3 returns COMPLETED, while 0 or 4 matches nothing
     * and throws the controller's unknown-status runtime error.
     */
    public static ColDBNamespaceStatus getStatus(int statusId) {
        for (ColDBNamespaceStatus status : ColDBNamespaceStatus.values()) {
            if (status.getStatusId() == statusId) {
                return status;
            }
        }
        throw ControllerErrorCodes.UNKNOWN_COLDB_NAMESPACE_STATUS_IDENTIFIER.getRuntimeError("Unknown ColDBNamespace status identifier: " + statusId);
    }
}
