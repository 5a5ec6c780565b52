/*
 * Returns one shared JsonFileSyncParser, typed as Parser, for reading file sync configuration.
 */
package com.zoho.onprem.fw.pc.common.filesync;

import com.zoho.onprem.fw.filesync.interfaces.Parser;

public class ParserFactory {
    private static final JsonFileSyncParser FILE_SYNC_CONFIG_PARSER = new JsonFileSyncParser();
    /**
     * Every call returns the same instance, created once when the class loads.
     */
    public static Parser getFileSyncConfigParser() {
        return FILE_SYNC_CONFIG_PARSER;
    }
}
