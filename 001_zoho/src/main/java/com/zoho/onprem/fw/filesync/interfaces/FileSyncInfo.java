/*
 * Describes how one relative path is synced: include and exclude patterns, merge rules keyed by
 * string, folder and shared flags, and a transfer option. The static factories build a minimal
 * description in which only the path and, optionally, the include list vary, while every other
 * getter returns a fixed default.
 */
package com.zoho.onprem.fw.filesync.interfaces;

import com.zoho.toolkit.grpc.filesync.constants.TransferOption;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface FileSyncInfo {
     String getRelativeFile();
     Optional<List<String>> getIncludeList();
     Optional<List<String>> getExcludeList();
     Optional<Map<String, List<String>>> getMergeRules();
     Boolean isFolder();
     Boolean isShared();
     TransferOption getTransferOption();

    static FileSyncInfo getDefaultFileSyncInfo(String relativeFile) {
        return getDefaultFileSyncInfo(relativeFile, Optional.empty());
    }

    /**
     * The include list is handed back unchanged by getIncludeList, so the caller must pass a
     * non-null Optional; the one-argument overload passes Optional.empty.
     */
    static FileSyncInfo getDefaultFileSyncInfo(String relativeFile, Optional<List<String>> includeList) {
        return new FileSyncInfo() {
            @Override
            public String getRelativeFile() {
                return relativeFile;
            }

            @Override
            public Optional<List<String>> getIncludeList() {
                return includeList;
            }

            @Override
            public Optional<List<String>> getExcludeList() {
                return Optional.empty();
            }

            @Override
            public Optional<Map<String, List<String>>> getMergeRules() {
                return Optional.empty();
            }

            @Override
            public Boolean isFolder() {
                return false;
            }

            @Override
            public Boolean isShared() {
                return false;
            }

            @Override
            public TransferOption getTransferOption() {
                return TransferOption.COPY;
            }

        };
        
    }
}
