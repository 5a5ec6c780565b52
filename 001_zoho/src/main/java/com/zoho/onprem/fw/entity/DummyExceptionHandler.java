/*
 * Exception handler whose handleException rethrows each exception it is given unchanged. One
 * shared instance is exposed through INSTANCE(), and the private constructor blocks creating any
 * other.
 */
package com.zoho.onprem.fw.entity;

import com.zoho.onprem.fw.entity.error.DefaultExceptionHandler;

final class DummyExceptionHandler extends DefaultExceptionHandler {

    private static final DummyExceptionHandler INSTANCE = new DummyExceptionHandler();

    @Override
    protected void handleException(Exception throwable) throws Exception {
        throw throwable;
    }

    private DummyExceptionHandler() {
    }

    public static DummyExceptionHandler INSTANCE() {
        return INSTANCE;
    }
}
