package com.zoho.onprem.fw.filesync.interfaces;

import java.io.File;
import java.util.List;

/**
 * interface class to parse the file
 */
public interface Parser {
    
    /**
     * Failures propagate as a checked Exception, which callers must catch or declare.
     */
    List<FileSyncInfo> parseFile(File file) throws Exception ;
}
