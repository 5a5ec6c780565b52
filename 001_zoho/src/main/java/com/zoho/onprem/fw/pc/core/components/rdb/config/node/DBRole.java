/*
 * Lists the database roles by the numeric codes stored in DB_ROLE. getDBRole is the only decoder:
 * 1 and 2 map to constants, and any other code raises the UNKNOWN_ROLE_TYPE_ERROR runtime error.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.config.node;

import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;

public enum DBRole {

    PRIMARY(1),
    SECONDARY(2);

    private final int roleId;

    public static DBRole getDBRole(int roleId) {
        switch (roleId) {
            case 1:
                return PRIMARY;
            case 2:
                return SECONDARY;
            default:
                throw PCCommonErrorCodes.UNKNOWN_ROLE_TYPE_ERROR.getRuntimeError("Unknown DB role.");
        }
    }

    DBRole(int roleId) {
        this.roleId = roleId;
    }

    public int getRoleId() {
        return this.roleId;
    }
}
