/*
 * Names of task kinds; each constant's string equals its constant name, and TaskExecutor uses it
 * as the key for results.
 */
package com.zoho.onprem.agent.tasks;

public enum TaskNames {

    CONF_FILE_TASK("CONF_FILE_TASK"),

    XML_FILE_TASK("XML_FILE_TASK"),

    JSON_FILE_TASK("JSON_FILE_TASK"),

    ENTITY_REGISTER_TASK("ENTITY_REGISTER_TASK"),

    EXTRACT_TASK("EXTRACT_TASK"),

    BACKUP_TASK("BACKUP_TASK"),

    CUSTOM_TASK("CUSTOM_TASK"),

    FILE_DML_TASK("FILE_DML_TASK"),

    COMMAND_EXECUTOR_TASK("COMMAND_EXECUTOR_TASK");

    TaskNames(String name) {
        this.name = name;
    }

    String name;

    public String getName() {
        return name;
    }


}
