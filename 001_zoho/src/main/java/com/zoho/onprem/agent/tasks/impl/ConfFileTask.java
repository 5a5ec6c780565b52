/*
 * Edits one configuration file under the server home in two steps. First it applies
 * search-and-replace pairs to the file, then it applies property additions, updates and deletions
 * through ConfFileUpdater. A failure in either step is wrapped in the config-file error code.
 */
package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.agent.errorcode.AgentErrorCodes;
import com.zoho.onprem.agent.tasks.Task;
import com.zoho.onprem.agent.tasks.TaskMapping;
import com.zoho.onprem.agent.tasks.TaskNames;
import com.zoho.onprem.fw.util.ConfFileUpdater;
import com.zoho.onprem.fw.util.FileUtils;

import java.util.Map;

import lombok.Builder;

@TaskMapping(taskContext = ConfFileTaskContext.class)
public class ConfFileTask extends Task<Void> {

    ConfFileTaskContext taskContext;

    @Override
    public Void executeTask() throws Exception {
        try {
            // Replacement runs before the updater, so the updater reads the file with the
            // replacements already applied.
            searchAndReplace();
            ConfFileUpdater confFileUpdater = ConfFileUpdater.builder().
                    filePath(getServerHome().resolve(taskContext.filePath).toString()).
                    propertiesToUpdate(taskContext.addOrUpdateList).
                    propertiesToDelete(taskContext.deleteList).build();
            confFileUpdater.doUpdate();
            return null;
        } catch (Exception ex) {
            throw AgentErrorCodes.TASK_CONFIG_FILE_TASK_FAILED.getError(ex, "Config file task failed");
        }
    }

    private void searchAndReplace() throws Exception {
        // The builder defaults this to an empty map, but an explicit null is also accepted and
        // means no replacement.
        if(taskContext.searchAndReplaceList != null) {
            // Each entry is applied to the file in turn, in the map's iteration order, which a
            // HashMap does not fix. An earlier replacement can therefore change text that a later
            // key would match.
            for (Map.Entry<String, String> entry : taskContext.searchAndReplaceList.entrySet()) {
                FileUtils.findAndReplaceInFile(getServerHome().resolve(taskContext.filePath), entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public TaskNames getTaskName() {
        return TaskNames.CONF_FILE_TASK;
    }

    @Builder
    public ConfFileTask(ConfFileTaskContext taskContext) {
        this.taskContext = taskContext;
    }

    public ConfFileTask() {
    }
}
