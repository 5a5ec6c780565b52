package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.agent.tasks.TaskContext;
import com.zoho.onprem.agent.tasks.TaskNames;

import java.util.HashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Builder
@Getter
public class JSONFileTaskContext implements TaskContext {
    /**
     * Relative to the agent's server home.
     */
    String relativeFilePath;
    /**
     * Keys are slash-separated paths into the JSON file (e.g. /node/node_id), values the new values.
     */
    @Builder.Default
    Map<String, String> updateMap = new HashMap<>();

    @NonNull
    @Override
    public TaskNames getTaskName() {
        return TaskNames.JSON_FILE_TASK;
    }
}
