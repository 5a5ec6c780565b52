/*
 * An error code whose every instance passes the fixed string "ENT" as the third argument to
 * AbstractErrorCode.
 */
package com.zoho.onprem.fw.entity.errorcode;

import com.zoho.onprem.fw.errorcode.AbstractErrorCode;

import javax.annotation.Nonnull;

public final class EntityErrorCode extends AbstractErrorCode {
    public EntityErrorCode(@Nonnull String errorInfo, int errorCode) {
        super(errorInfo, errorCode, "ENT");
    }
}
