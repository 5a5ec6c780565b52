/*
 * A checked exception that carries an ErrorCode, with message and cause passed unchanged to
 * CommonException. Its constructors are package-private, so code outside this package obtains
 * instances through the getError factories of EntityErrorCodes.
 */
package com.zoho.onprem.fw.entity.errorcode;

import com.zoho.onprem.fw.errorcode.CommonException;
import com.zoho.onprem.fw.errorcode.ErrorCode;

import javax.annotation.Nonnull;

public class EntityException extends CommonException {

    EntityException(@Nonnull ErrorCode errorCode) {
        super(errorCode);
    }

    EntityException(@Nonnull ErrorCode errorCode, @Nonnull Throwable throwable) {
        super(errorCode, throwable);
    }

    EntityException(@Nonnull ErrorCode errorCode, @Nonnull String message) {
        super(errorCode, message);
    }

    EntityException(@Nonnull ErrorCode errorCode, @Nonnull String message, @Nonnull Throwable throwable) {
        super(errorCode, message, throwable);
    }
}
