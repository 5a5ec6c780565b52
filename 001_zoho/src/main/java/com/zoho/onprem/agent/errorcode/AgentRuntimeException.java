/*
 * Unchecked counterpart of AgentException, with the same four constructors passing code, message
 * and cause straight to CommonRuntimeException. AgentErrorCodes.getRuntimeError builds these so
 * code can fail without declaring a throws clause.
 */
package com.zoho.onprem.agent.errorcode;

import com.zoho.onprem.fw.errorcode.CommonRuntimeException;
import com.zoho.onprem.fw.errorcode.ErrorCode;

import javax.annotation.Nonnull;

public class AgentRuntimeException extends CommonRuntimeException {
    public AgentRuntimeException(@Nonnull ErrorCode errorCode) {
        super(errorCode);
    }

    public AgentRuntimeException(@Nonnull ErrorCode errorCode, @Nonnull Throwable throwable) {
        super(errorCode, throwable);
    }

    public AgentRuntimeException(@Nonnull ErrorCode errorCode, @Nonnull String message) {
        super(errorCode, message);
    }

    public AgentRuntimeException(@Nonnull ErrorCode errorCode, @Nonnull String message, @Nonnull Throwable throwable) {
        super(errorCode, message, throwable);
    }
}
