/*
 * Holds the inputs of ConfFileTask: the file path relative to the server home, properties to add
 * or update, property names to delete, and search-to-replacement pairs.
 */
package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.agent.tasks.TaskContext;
import com.zoho.onprem.agent.tasks.TaskNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Builder
@Getter
public class ConfFileTaskContext implements TaskContext{
    String filePath;
    /**
     * Each collection defaults to empty when the builder leaves it unset, so none is null unless
     * set to null explicitly.
     */
    @Builder.Default
    Map<String, String> addOrUpdateList = new HashMap<>();
    @Builder.Default
    List<String> deleteList = new ArrayList<>();

    @Builder.Default
    Map<String, String> searchAndReplaceList = new HashMap<>();

    @NonNull
    @Override
    public TaskNames getTaskName() {
        return TaskNames.CONF_FILE_TASK;
    }
}
