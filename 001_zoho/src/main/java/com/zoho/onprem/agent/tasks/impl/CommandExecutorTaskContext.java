/*
 * Holds the working directory, relative to the server home, and the commands that
 * CommandExecutorTask runs.
 */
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
public class CommandExecutorTaskContext implements TaskContext {
    String commandExecDir;
    /**
     * Starts as an empty list when the builder leaves it unset, so it is null only if set to null
     * explicitly.
     */
    @Builder.Default
    List<String> commands = new ArrayList<>();

    @NonNull
    @Override
    public TaskNames getTaskName() {
        return TaskNames.COMMAND_EXECUTOR_TASK;
    }
}
