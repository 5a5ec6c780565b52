/*
 * Unchecked counterpart of PCException, with the same four constructor shapes, each passing the
 * ErrorCode and any message or cause on to CommonRuntimeException. PCErrorCodes creates these
 * through getRuntimeError.
 */
package com.zoho.onprem.fw.pc.common.errorcode;

import com.zoho.onprem.fw.errorcode.CommonRuntimeException;
import com.zoho.onprem.fw.errorcode.ErrorCode;

import javax.annotation.Nonnull;

@SuppressWarnings("serial")
public class PCRuntimeException extends CommonRuntimeException {
    
    public PCRuntimeException(@Nonnull ErrorCode errorCode){
        super(errorCode);
    }
    
    public PCRuntimeException(@Nonnull ErrorCode errorCode, @Nonnull Throwable throwable) {
        super(errorCode, throwable);
    }

    public PCRuntimeException(@Nonnull ErrorCode errorCode, @Nonnull String message) {
        super(errorCode, message);
    }

    /**
     * The message comes before the cause here, unlike the getRuntimeError overload, which takes
     * the cause first.
     */
    public PCRuntimeException(@Nonnull ErrorCode errorCode, @Nonnull String message, @Nonnull Throwable throwable) {
        super(errorCode, message, throwable);
    }
}
