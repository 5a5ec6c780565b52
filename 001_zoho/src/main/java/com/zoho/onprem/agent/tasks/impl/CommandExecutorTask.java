/*
 * Runs a list of commands in a directory resolved against the server home and returns the map
 * produced by CommandExecutorUtils.run. Any failure, including one while building the executor, is
 * wrapped in the command-executor error code.
 */
package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.agent.errorcode.AgentErrorCodes;
import com.zoho.onprem.agent.tasks.Task;
import com.zoho.onprem.agent.tasks.TaskMapping;
import com.zoho.onprem.agent.tasks.TaskNames;
import com.zoho.onprem.fw.util.CommandExecutorUtils;

import java.util.Map;

import lombok.Builder;

@TaskMapping(taskContext = CommandExecutorTaskContext.class)
public class CommandExecutorTask extends Task<Map<String, String>> {

    /**
     * Read directly by field, so it must be set through the builder constructor before executeTask
     * runs.
     */
    CommandExecutorTaskContext taskContext;

    @Override
    public Map<String, String> executeTask() throws Exception {
        try {
            // commandExecDir is resolved against the server home. An absolute value replaces the
            // home instead of nesting under it.
            CommandExecutorUtils commandExecutorUtils = CommandExecutorUtils.builder().
                    execDir(getServerHome().resolve(taskContext.commandExecDir).toString()).
                    commands(taskContext.commands).build();
            return commandExecutorUtils.run();
        } catch (Exception e) {
            throw AgentErrorCodes.COMMAND_EXECUTOR_TASK_FAILED.getError(e, "Command Execution task failed");
        }
    }

    @Override
    public TaskNames getTaskName() {
        return TaskNames.COMMAND_EXECUTOR_TASK;
    }

    @Builder
    public CommandExecutorTask(CommandExecutorTaskContext taskContext) {
        this.taskContext = taskContext;
    }

    public CommandExecutorTask() {
    }
}
