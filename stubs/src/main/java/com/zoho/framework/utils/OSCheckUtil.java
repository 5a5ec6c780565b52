// Stand-in for the outside framework's operating-system check (com.zoho.framework.utils.OSCheckUtil): from os.name.
package com.zoho.framework.utils;

import java.util.Locale;

public final class OSCheckUtil {

    private OSCheckUtil() {
    }

    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isLinux() {
        return osName().startsWith("linux");
    }

    public static boolean isMacPlatform() {
        return osName().startsWith("mac");
    }
}
