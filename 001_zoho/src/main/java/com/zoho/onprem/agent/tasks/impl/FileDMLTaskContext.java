package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.agent.tasks.TaskContext;
import com.zoho.onprem.agent.tasks.TaskNames;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Builder
@Getter
public class FileDMLTaskContext implements TaskContext {
    /**
     * Paths relative to the agent's server home of the files to delete.
     */
    @Builder.Default
    List<String> relativeDeleteList = new ArrayList<>();

    @NonNull
    @Override
    public TaskNames getTaskName() {
        return TaskNames.FILE_DML_TASK;
    }
}
