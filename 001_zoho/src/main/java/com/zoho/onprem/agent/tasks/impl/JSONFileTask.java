package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.agent.errorcode.AgentErrorCodes;
import com.zoho.onprem.agent.tasks.Task;
import com.zoho.onprem.agent.tasks.TaskMapping;
import com.zoho.onprem.agent.tasks.TaskNames;
import com.zoho.onprem.fw.util.JsonConfig;

/**
 * Sets each slash-separated path of the update map (e.g. /node/node_id) in the JSON file under the server home.
 */
@TaskMapping(taskContext = JSONFileTaskContext.class)
public class JSONFileTask extends Task<Void> {

    JSONFileTaskContext taskContext;

    @Override
    public Void executeTask() throws Exception {
        try {
            JsonConfig.builder().filePath(getServerHome().resolve(taskContext.getRelativeFilePath()).toString()).build()
                    .updateJsonNodeAndWriteToFile(taskContext.getUpdateMap());
            return null;
        } catch (Exception ex) {
            throw AgentErrorCodes.TASK_CONFIG_FILE_TASK_FAILED.getError(ex, "JSON file task failed");
        }
    }

    @Override
    public TaskNames getTaskName() {
        return TaskNames.JSON_FILE_TASK;
    }
}
