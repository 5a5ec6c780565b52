/*
 * Completion callbacks shared by every bulk handler: one on success, and one on failure that may
 * throw.
 */
package com.zoho.onprem.fw.entity.handler;

import javax.annotation.Nonnull;

public interface BaseHandler {
    void onSuccess();

    void onFail(@Nonnull Exception e) throws Exception;
}
