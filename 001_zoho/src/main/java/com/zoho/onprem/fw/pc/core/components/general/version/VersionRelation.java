package com.zoho.onprem.fw.pc.core.components.general.version;

/**
 * Enumeration of version relations.
 */
public enum VersionRelation {
    /**
     * The input is newer than the required version.
     */
    LATEST,
    OLDER,
    /**
     * The input exactly matches the required version.
     */
    EQUAL;
}
