/*
 * Copies a list of files and directory trees, each given relative to the server home, into a
 * backup directory that also sits under the server home, and keeps each item's relative path. The
 * context supplies the backup directory, the paths to copy and whether an existing backup
 * directory may be reused. The task returns no value.
 */
package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.agent.errorcode.AgentErrorCodes;
import com.zoho.onprem.agent.tasks.Task;
import com.zoho.onprem.agent.tasks.TaskMapping;
import com.zoho.onprem.agent.tasks.TaskNames;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import lombok.Builder;

@TaskMapping(taskContext = BackupTaskContext.class)
public class BackupTask extends Task<Void> {

    /**
     * Supplies the backup directory, the paths and the overwrite flag. It is set by the builder
     * constructor and must be present before executeTask runs.
     */
    BackupTaskContext backupTaskContext;

    @Override
    public Void executeTask() throws Exception {

        File backupDir = Paths.get(getServerHome().toString(), backupTaskContext.getRelativeBackupDir()).toFile();

        // When overwriteBackup is false, an existing directory stops the task before any copying.
        // When it is true, files already present are replaced and other files are left in place.
        if (backupDir.exists() && !backupTaskContext.getOverwriteBackup()) {
            throw AgentErrorCodes.BACKUP_TASK_FAILED_DIR_ALREADY_EXISTS.getRuntimeError("Unable to backup files, backup directory already exists");
        }

        // createDirectories also succeeds when the directory already exists, so the overwrite case
        // carries on past this line.
        Files.createDirectories(backupDir.toPath());

        for (String relativePath : backupTaskContext.getRelativeFileList()) {
            Path sourcePath = Paths.get(getServerHome().toString(), relativePath);
            Path destinationPath = Paths.get(backupDir.getAbsolutePath().toString(), relativePath);
            // Paths that do not exist are skipped without error.
            if (Files.exists(sourcePath)) {
                // The walk yields the start path first, so relativize gives an empty path and
                // targetPath equals destinationPath. For example, conf/a.xml with backup dir bk
                // copies home/conf/a.xml to home/bk/conf/a.xml. The stream is closed because a
                // walk holds directory handles open.
                try (Stream<Path> walk = Files.walk(sourcePath)) {
                walk.forEach(path -> {
                    Path targetPath = destinationPath.resolve(sourcePath.relativize(path));
                    try {
                        if (Files.isDirectory(path)) {
                            Files.createDirectories(targetPath);
                        } else {
                            Files.createDirectories(targetPath.getParent());
                            Files.copy(path, targetPath, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } catch (Exception ex) {
                        // forEach cannot throw checked exceptions, so a failed copy is rethrown as
                        // a runtime error, which stops the rest of the walk.
                        throw AgentErrorCodes.BACKUP_TASK_FAILED.getRuntimeError(ex, "Backup task failed");
                    }
                });
                }
            }
        }
        return null;
    }

    @Override
    public TaskNames getTaskName() {
        return TaskNames.BACKUP_TASK;
    }

    @Builder
    public BackupTask(BackupTaskContext backupTaskContext) {
        this.backupTaskContext = backupTaskContext;
    }

    public BackupTask() {
    }
}
