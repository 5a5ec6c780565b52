// Stand-in for the outside task engine's task context (com.adventnet.taskengine.TaskContext): the id of the task run.
package com.adventnet.taskengine;

public class TaskContext {

    private Long taskID;

    public TaskContext(long taskID) {
        this.taskID = taskID;
    }

    public Long getTaskID() {
        return taskID;
    }
}
