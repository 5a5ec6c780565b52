/*
 * Error-code contract whose default methods build a PCException or PCRuntimeException from this
 * code's getErrorCode() value, plus an optional message and cause, so implementors only supply the
 * code.
 */
package com.zoho.onprem.fw.pc.common.errorcode;

import com.zoho.onprem.fw.errorcode.ErrorCodes;

import javax.annotation.Nonnull;

public interface PCErrorCodes extends ErrorCodes<PCException, PCRuntimeException> {
    @Nonnull
    default PCException getError(String msg) {
        return new PCException(getErrorCode(), msg);
    }

    @Nonnull
    default PCException getError(Throwable cause) {
        return new PCException(getErrorCode(), cause);
    }

    /**
     * Note the argument order: the cause comes first here, but the PCException constructor takes
     * the message before the cause.
     */
    @Nonnull
    default PCException getError(Throwable cause, String msg) {
        return new PCException(getErrorCode(), msg, cause);
    }

    @Nonnull
    default PCRuntimeException getRuntimeError(String msg) {
        return new PCRuntimeException(getErrorCode(), msg);
    }

    @Nonnull
    default PCRuntimeException getRuntimeError(Throwable cause) {
        return new PCRuntimeException(getErrorCode(), cause);
    }

    @Nonnull
    default PCRuntimeException getRuntimeError(Throwable cause, String msg) {
        return new PCRuntimeException(getErrorCode(), msg, cause);
    }
}
