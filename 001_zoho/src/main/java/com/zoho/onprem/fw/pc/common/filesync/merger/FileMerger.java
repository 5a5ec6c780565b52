/*
 * Strategy contract for FileMergeUtil: supports selects a merger by file name and rules, and merge
 * writes the combined result to targetFile.
 */
package com.zoho.onprem.fw.pc.common.filesync.merger;

import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public interface FileMerger {

    boolean supports(String fileName, Map<String, List<String>> mergeRules);

    void merge(FileSyncInfo fileSyncInfo, Path targetFile, Path incomingFile, Map<String, List<String>> mergeRules) throws IOException;
}
