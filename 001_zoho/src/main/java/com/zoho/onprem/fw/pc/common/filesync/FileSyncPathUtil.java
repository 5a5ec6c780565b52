/*
 * Turns a relative path, given as a string or Path, into forward-slash form, so "conf\app.xml"
 * becomes "conf/app.xml"; null input returns null.
 */
package com.zoho.onprem.fw.pc.common.filesync;

import java.nio.file.Path;

public final class FileSyncPathUtil {

    private FileSyncPathUtil() {
    }

    public static String toCanonicalRelativePath(String relativePath) {
        return relativePath == null ? null : relativePath.replace('\\', '/');
    }

    public static String toCanonicalRelativePath(Path relativePath) {
        return relativePath == null ? null : toCanonicalRelativePath(relativePath.toString());
    }
}
