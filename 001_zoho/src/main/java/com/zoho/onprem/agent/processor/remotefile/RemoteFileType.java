/*
 * Formats a remote file request may name in its fileType field.
 */
package com.zoho.onprem.agent.processor.remotefile;

public enum RemoteFileType {
    PROPERTIES,
    JSON,
    XML
}
