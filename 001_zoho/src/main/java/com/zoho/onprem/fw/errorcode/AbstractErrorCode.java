/*
 * Base error code pairing message text with a number and a normalized prefix. The code string is
 * the prefix followed by the number, so prefix COM with 1000 gives COM1000.
 */
package com.zoho.onprem.fw.errorcode;

import com.zoho.onprem.fw.errorcode.impl.CommonErrorCodes;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

public abstract class AbstractErrorCode implements ErrorCode {
    /**
     * Shared by all instances, and each constructed prefix is added here; being a set, repeats
     * collapse into one entry.
     */
    private static final Set<String> ERROR_PREFIXES = new HashSet<>();
    private final int errorCode;
    private final String errorInfo;
    private final String errorPrefix;

    public AbstractErrorCode(@Nonnull String errorInfo, int errorCode, @Nonnull String errorPrefix) {
        this.errorInfo = errorInfo;
        this.errorCode = errorCode;
        // The prefix is trimmed and upper-cased first, so " com" becomes COM. A result shorter
        // than 2 or longer than 4 characters throws ERROR_INVALID_ERROR_PREFIX.
        this.errorPrefix = validatePrefix(errorPrefix.trim().toUpperCase());
        ERROR_PREFIXES.add(this.errorPrefix);
    }

    @Override
    @Nonnull
    public String getMessage() {
        return this.errorInfo;
    }

    @Override
    @Nonnull
    public final String getErrorCode() {
        return this.errorPrefix + this.errorCode;
    }

    private String validatePrefix(String errorPrefix) {
        if (ERROR_PREFIXES.contains(errorPrefix)) {

        }

        if (errorPrefix.length() >= 2 && errorPrefix.length() <= 4) return errorPrefix;

        throw CommonErrorCodes.ERROR_INVALID_ERROR_PREFIX.getRuntimeError("Invalid Error prefix");
    }
}
