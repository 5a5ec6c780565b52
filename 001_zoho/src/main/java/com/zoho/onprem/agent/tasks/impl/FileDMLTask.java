package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.agent.errorcode.AgentErrorCodes;
import com.zoho.onprem.agent.tasks.Task;
import com.zoho.onprem.agent.tasks.TaskMapping;
import com.zoho.onprem.agent.tasks.TaskNames;

import java.nio.file.Files;

/**
 * Deletes each listed file under the server home; a file that is already gone is skipped.
 */
@TaskMapping(taskContext = FileDMLTaskContext.class)
public class FileDMLTask extends Task<Void> {

    FileDMLTaskContext taskContext;

    @Override
    public Void executeTask() throws Exception {
        try {
            for (String relativePath : taskContext.getRelativeDeleteList()) {
                Files.deleteIfExists(getServerHome().resolve(relativePath));
            }
            return null;
        } catch (Exception ex) {
            throw AgentErrorCodes.FILE_DML_TASK_FAILED.getRuntimeError(ex, "File DML task failed");
        }
    }

    @Override
    public TaskNames getTaskName() {
        return TaskNames.FILE_DML_TASK;
    }
}
