/*
 * Marks a task class for runtime discovery and names the TaskContext type whose simple name
 * selects it.
 */
package com.zoho.onprem.agent.tasks;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TaskMapping {
    Class<? extends TaskContext> taskContext();
}
