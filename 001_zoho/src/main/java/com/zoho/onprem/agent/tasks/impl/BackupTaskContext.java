/*
 * Holds the inputs of BackupTask: the backup directory and the paths to copy, both relative to the
 * server home, plus the overwrite flag.
 */
package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.agent.tasks.TaskContext;
import com.zoho.onprem.agent.tasks.TaskNames;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Getter
@Builder
public class BackupTaskContext implements TaskContext {

    private String relativeBackupDir;

    private List<String> relativeFileList;

    /**
     * Defaults to true when the builder leaves it unset, so an existing backup directory is
     * reused.
     */
    @Builder.Default
    private Boolean overwriteBackup = true;

    @NonNull
    @Override
    public TaskNames getTaskName() {
        return TaskNames.BACKUP_TASK;
    }
}
