package com.zoho.onprem.fw.pc.core.components.general.version;

/**
 * Enumeration of supported version formats.
 */
enum VersionFormat {
    /**
     * Dot-separated digits, e.g. "1.2.3".
     */
    SEMANTIC,
    /**
     * A single digit group, e.g. "12". It never compares with SEMANTIC.
     */
    NUMERIC
}
