/*
 * Concrete error code that passes its info text and numeric code to AbstractErrorCode, with the
 * fixed "PCEC" string as the third argument.
 */
package com.zoho.onprem.fw.pc.common.errorcode.impl;

import com.zoho.onprem.fw.errorcode.AbstractErrorCode;

import javax.annotation.Nonnull;

public class PCCommonErrorCode extends AbstractErrorCode {

    public PCCommonErrorCode(@Nonnull String errorInfo, int errorCode) {
        super(errorInfo, errorCode, "PCEC");
    }

}
