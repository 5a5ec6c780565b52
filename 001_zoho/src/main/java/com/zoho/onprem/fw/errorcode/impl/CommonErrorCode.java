/*
 * Error code whose prefix is always COM, so id 1000 renders as COM1000.
 */
package com.zoho.onprem.fw.errorcode.impl;

import com.zoho.onprem.fw.errorcode.AbstractErrorCode;

import javax.annotation.Nonnull;

public class CommonErrorCode extends AbstractErrorCode {

    public CommonErrorCode(@Nonnull String errorInfo, int errorCode) {
        super(errorInfo, errorCode, "COM");
    }
}
