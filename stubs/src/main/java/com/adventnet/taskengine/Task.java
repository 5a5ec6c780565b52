// Stand-in for the outside task engine's task contract (com.adventnet.taskengine.Task).
package com.adventnet.taskengine;

public interface Task {

    void executeTask(TaskContext taskContext) throws TaskExecutionException;

    void stopTask() throws TaskExecutionException;
}
