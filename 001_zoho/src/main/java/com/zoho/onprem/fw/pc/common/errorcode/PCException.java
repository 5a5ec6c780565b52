/*
 * Checked exception that always carries an ErrorCode. Each constructor passes its errorCode,
 * message and cause straight to CommonException, and PCErrorCodes creates these through its
 * getError methods.
 */
package com.zoho.onprem.fw.pc.common.errorcode;

import com.zoho.onprem.fw.errorcode.CommonException;
import com.zoho.onprem.fw.errorcode.ErrorCode;

import javax.annotation.Nonnull;

@SuppressWarnings("serial")
public class PCException extends CommonException {
    
    /**
     * Carries the code only, with no message and no cause.
     */
    public PCException(@Nonnull ErrorCode errorCode){
        super(errorCode);
    }
    
    public PCException(@Nonnull ErrorCode errorCode, @Nonnull Throwable throwable) {
        super(errorCode, throwable);
    }

    public PCException(@Nonnull ErrorCode errorCode, @Nonnull String message) {
        super(errorCode, message);
    }

    public PCException(@Nonnull ErrorCode errorCode, @Nonnull String message, @Nonnull Throwable throwable) {
        super(errorCode, message, throwable);
    }
}
