/*
 * Serializable unit of work returning R; revert undoes its effects and does nothing unless a
 * subclass overrides it.
 */
package com.zoho.onprem.agent.tasks;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;

public abstract class Task<R> implements Serializable {

    public abstract R executeTask() throws Exception;

    public abstract TaskNames getTaskName();

    public void revert() throws Exception {
    }

    public Path getServerHome() {
        return Paths.get(System.getProperty("server.home"));
    }

}
