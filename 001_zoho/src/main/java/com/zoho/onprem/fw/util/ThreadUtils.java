/*
 * Sleeps for a given duration while logging and swallowing any exception, including interruption,
 * so callers need no try block.
 */
package com.zoho.onprem.fw.util;

import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class ThreadUtils {

    public static void sleepSilently(long duration, @Nonnull TimeUnit timeUnit) {
        CodeBlockExecutor.executeSilently(() -> timeUnit.sleep(duration));
    }

    private ThreadUtils() {
    }
}
