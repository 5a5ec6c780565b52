/*
 * Serializable input for a task, naming it with a non-null TaskNames value.
 */
package com.zoho.onprem.agent.tasks;

import java.io.Serializable;

import lombok.NonNull;

public interface TaskContext extends Serializable {

    @NonNull TaskNames getTaskName();

}
