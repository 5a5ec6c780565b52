/*
 * The unchecked counterpart of EntityException: an ErrorCode plus an optional message and cause,
 * passed to CommonRuntimeException. Its package-private constructors leave the getRuntimeError
 * methods of EntityErrorCodes as the way to build one from outside the package.
 */
package com.zoho.onprem.fw.entity.errorcode;

import com.zoho.onprem.fw.errorcode.CommonRuntimeException;
import com.zoho.onprem.fw.errorcode.ErrorCode;

import javax.annotation.Nonnull;

public class EntityRuntimeException extends CommonRuntimeException {
    EntityRuntimeException(@Nonnull ErrorCode errorCode) {
        super(errorCode);
    }

    EntityRuntimeException(@Nonnull ErrorCode errorCode, @Nonnull Throwable throwable) {
        super(errorCode, throwable);
    }

    EntityRuntimeException(@Nonnull ErrorCode errorCode, @Nonnull String message) {
        super(errorCode, message);
    }

    EntityRuntimeException(@Nonnull ErrorCode errorCode, @Nonnull String message, @Nonnull Throwable throwable) {
        super(errorCode, message, throwable);
    }
}
