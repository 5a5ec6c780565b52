/*
 * Error code for controller errors, always passing the fixed category "CON" to the base class.
 */
package com.zoho.onprem.fw.pc.error;

import com.zoho.onprem.fw.errorcode.AbstractErrorCode;

import javax.annotation.Nonnull;

public class ControllerErrorCode extends AbstractErrorCode {


    public ControllerErrorCode(@Nonnull String errorInfo, int errorCode) {
        super(errorInfo, errorCode, "CON");
    }

}
