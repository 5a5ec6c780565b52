/*
 * Writes one entity object with Java serialization to a new file at a path relative to the server
 * home, creating any missing parent directories first. Its task name comes from the context rather
 * than being fixed in this class.
 */
package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.agent.tasks.Task;
import com.zoho.onprem.agent.tasks.TaskMapping;
import com.zoho.onprem.agent.tasks.TaskNames;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.toolkit.marshaller.BinaryMarshaller;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@TaskMapping(taskContext = CustomTaskContext.class)
public class CustomTask<T extends Entity> extends Task<Void> {

    private CustomTaskContext<T> customTaskContext;

    @Override
    public Void executeTask() throws Exception {
        String relRegPath = customTaskContext.getRelativePath();
        Path serializedFilePath = Paths.get(getServerHome().toString(), relRegPath);

        // Parent directories are created as needed, but createFile fails if the file already
        // exists, so running twice with the same path throws.
        Files.createDirectories(serializedFilePath.getParent());
        Files.createFile(serializedFilePath);

        // The stream is closed even if marshalling throws, and the file made by createFile stays
        // in place in that case.
        try (OutputStream out = Files.newOutputStream(serializedFilePath)) {
            BinaryMarshaller.javaSerializationMarshaller().writeToStream(customTaskContext.getObject(), out);
        }
        return null;
    }

    @Override
    public TaskNames getTaskName() {
        return customTaskContext.getTaskName();
    }

    public CustomTask(CustomTaskContext<T> customTaskContext) {
        this.customTaskContext = customTaskContext;
    }

    public CustomTask() {
    }
}
