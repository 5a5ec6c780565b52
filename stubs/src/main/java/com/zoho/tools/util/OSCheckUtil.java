// Stand-in for the outside persistence tools' operating-system check (com.zoho.tools.util.OSCheckUtil): from os.name.
package com.zoho.tools.util;

import java.util.Locale;

public final class OSCheckUtil {

    private OSCheckUtil() {
    }

    public static boolean isMacPlatform() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
    }
}
