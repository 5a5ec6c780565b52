/*
 * Single-method callback that receives an exception and may rethrow it or throw another.
 */
package com.zoho.onprem.fw.entity.error;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface ExceptionHandler {
    void handleError(@Nonnull Exception e) throws Exception;
}
