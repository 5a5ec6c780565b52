/*
 * Serializes an entity with the shared TaskMarshaller and writes the bytes to a file at a path
 * relative to the server home. Any failure, whether in serialization or file access, is wrapped in
 * a runtime error with the serialized-entity error code.
 */
package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.agent.errorcode.AgentErrorCodes;
import com.zoho.onprem.agent.tasks.Task;
import com.zoho.onprem.agent.tasks.TaskMapping;
import com.zoho.onprem.agent.tasks.TaskMarshaller;
import com.zoho.onprem.agent.tasks.TaskNames;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import lombok.Builder;

@TaskMapping(taskContext = EntityRegisterTaskContext.class)
public class EntityRegisterTask extends Task<Void> {

    EntityRegisterTaskContext taskContext;

    @Override
    public Void executeTask() throws Exception {
        try {
            String serializedFilePath = Paths.get(getServerHome().toString(),
                    taskContext.getSerializedFileRelativePath()).toString();
            // FileOutputStream creates the file or truncates an existing one. Nothing here creates
            // the parent directory, so it must already exist.
            try (FileOutputStream fileOutputStream = new FileOutputStream(serializedFilePath)) {
                // The whole entity is serialized to a byte array in memory before any byte is
                // written.
                fileOutputStream.write(TaskMarshaller.getInstance().serialize(taskContext.getEntity()));
            }
            return null;
        } catch (Exception ex) {
            throw AgentErrorCodes.SERIALIZED_ENTITY_CREATION_TASK_FAILED.getRuntimeError(ex, "Problem while writing serialized entity into file");
        }
    }

    @Override
    public TaskNames getTaskName() {
        return TaskNames.ENTITY_REGISTER_TASK;
    }

    @Builder
    public EntityRegisterTask(EntityRegisterTaskContext taskContext) {
        this.taskContext = taskContext;
    }

    public EntityRegisterTask() {
    }
}
