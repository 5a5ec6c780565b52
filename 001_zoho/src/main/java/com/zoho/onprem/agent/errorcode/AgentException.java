/*
 * Checked exception carrying an ErrorCode. Each constructor forwards its arguments unchanged to
 * CommonException. AgentErrorCodes creates these with its shared code. Every parameter is marked
 * @Nonnull, so callers must supply a code, and a message or cause where the constructor asks for
 * one.
 */
package com.zoho.onprem.agent.errorcode;

import com.zoho.onprem.fw.errorcode.CommonException;
import com.zoho.onprem.fw.errorcode.ErrorCode;

import javax.annotation.Nonnull;

public class AgentException extends CommonException {
    public AgentException(@Nonnull ErrorCode errorCode) {
        super(errorCode);
    }

    public AgentException(@Nonnull ErrorCode errorCode, @Nonnull Throwable throwable) {
        super(errorCode, throwable);
    }

    public AgentException(@Nonnull ErrorCode errorCode, @Nonnull String message) {
        super(errorCode, message);
    }

    /**
     * Message comes before cause here, the reverse of the AgentErrorCodes factory signature.
     */
    public AgentException(@Nonnull ErrorCode errorCode, @Nonnull String message, @Nonnull Throwable throwable) {
        super(errorCode, message, throwable);
    }
}
