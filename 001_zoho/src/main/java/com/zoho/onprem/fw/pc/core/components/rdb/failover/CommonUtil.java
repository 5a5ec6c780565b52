/*
 * Converts byte counts to megabytes with 1 MB = 1,048,576 bytes; for example, 3145728 bytes gives
 * 3.0.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.failover;

public final class CommonUtil {
    private static final double BYTES_PER_MB = 1024.0 * 1024.0;
    private CommonUtil() {
    }

    public static double bytesToMB(long bytes) {
        return bytes / BYTES_PER_MB;
    }
}
