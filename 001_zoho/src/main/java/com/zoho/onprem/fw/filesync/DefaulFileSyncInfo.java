/*
 * Holds the sync settings for one relative path, built through the Lombok-generated builder and
 * read through the FileSyncInfo getters. A builder call that sets only the path yields no include,
 * exclude or merge rules, a non-folder, non-shared entry and a COPY transfer.
 */
package com.zoho.onprem.fw.filesync;

import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.toolkit.grpc.filesync.constants.TransferOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

import org.jetbrains.annotations.NotNull;

@Builder
public class DefaulFileSyncInfo implements FileSyncInfo {
    /**
     * Lombok checks this in the generated constructor, so building without a path, or with a null
     * one, throws NullPointerException.
     */
    @NonNull
    String relativeFile;
    @Builder.Default
    List<String> includeList = new ArrayList<>();
    @Builder.Default
    List<String> excludeList = new ArrayList<>();
    @Builder.Default
    Map<String, List<String>> mergeRules = new HashMap<>();
    @Builder.Default
    Boolean isFolder = false;
    @Builder.Default
    Boolean isShared = false;
    @Builder.Default
    TransferOption transferOption = TransferOption.COPY;


    @Override
	public @NotNull String getRelativeFile() {
        
		return relativeFile;
	}

	@Override
    public Optional<List<String>> getIncludeList() {
        // Both a null list and an empty list come back as Optional.empty, so a present Optional
        // always holds at least one entry; merge rules follow the same rule.
        return Optional.ofNullable(includeList).filter(list-> !list.isEmpty());
    }

    @Override
    public Optional<List<String>> getExcludeList() {
        return Optional.ofNullable(excludeList).filter(list-> !list.isEmpty());
    }

    @Override
    public Optional<Map<String, List<String>>> getMergeRules() {
        return Optional.ofNullable(mergeRules).filter(mergeRules -> !mergeRules.isEmpty());
    }

    @Override
    public Boolean isFolder() {
        return isFolder;
    }

    @Override
    public Boolean isShared() {
        return isShared;
    }

    @Override
    public TransferOption getTransferOption() {
        return transferOption;
    }

}
