// Stand-in for the outside task engine's task failure (com.adventnet.taskengine.TaskExecutionException).
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {

    public TaskExecutionException(String message) {
        super(message);
    }

    public TaskExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
