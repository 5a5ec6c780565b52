/*
 * Agent error code type; every instance passes its text and number to AbstractErrorCode with the
 * fixed prefix "AGT".
 */
package com.zoho.onprem.agent.errorcode;

import com.zoho.onprem.fw.errorcode.AbstractErrorCode;

import javax.annotation.Nonnull;

public class AgentErrorCode extends AbstractErrorCode {
    public AgentErrorCode(@Nonnull String errorInfo, int errorCode) {
        super(errorInfo, errorCode, "AGT");
    }
}
