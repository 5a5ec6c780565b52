/*
 * Carries the entity that CustomTask serializes and the file path, relative to the server home,
 * that it is written to. Both fields are final and set once.
 */
package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.agent.tasks.TaskContext;
import com.zoho.onprem.agent.tasks.TaskNames;
import com.zoho.onprem.fw.entity.Entity;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Getter
@Builder
public class CustomTaskContext<T extends Entity> implements TaskContext {
    private final T object;
    private final String relativePath;

    @NonNull
    @Override
    public TaskNames getTaskName() {
        return TaskNames.CUSTOM_TASK;
    }

    private CustomTaskContext(T object, String relativePath) {
        this.object = object;
        this.relativePath = relativePath;
    }

    /**
     * Public factory that wraps the private constructor. It passes both arguments through
     * unchanged, without null checks.
     */
    public static <T extends Entity> CustomTaskContext<T> create(T object, String relativePath) {
        return new CustomTaskContext<>(object, relativePath);
    }
}
