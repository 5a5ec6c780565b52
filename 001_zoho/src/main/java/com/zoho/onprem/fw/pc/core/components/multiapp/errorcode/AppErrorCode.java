/*
 * Error codes for the app component, each created with the fixed "APP" string alongside its
 * message and number.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.errorcode;

import com.zoho.onprem.fw.errorcode.AbstractErrorCode;

import javax.annotation.Nonnull;

public class AppErrorCode extends AbstractErrorCode {

    public AppErrorCode(@Nonnull String errorInfo, int errorCode) {
        super(errorInfo, errorCode, "APP");
    }
}
