/*
 * Holds the entity that EntityRegisterTask serializes and the target file path relative to the
 * server home. getTaskName always returns the entity-register task name.
 */
package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.agent.tasks.TaskContext;
import com.zoho.onprem.agent.tasks.TaskNames;
import com.zoho.onprem.fw.entity.Entity;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Builder
@Getter
public class EntityRegisterTaskContext implements TaskContext {
    Entity entity;
    String serializedFileRelativePath;

    @NonNull
    @Override
    public TaskNames getTaskName() {
        return TaskNames.ENTITY_REGISTER_TASK;
    }
}
