/*
 * Runs task contexts in list order, each through the task that TaskSupplierFactory maps to it, and
 * collects the non-null results by task name. Each started task is pushed onto a stack held by the
 * single instance. If one throws, every task on the stack is reverted newest first, including the
 * failed one, and a deployment failure is raised. The stack is cleared whenever the call ends.
 */
package com.zoho.onprem.agent.tasks;

import com.zoho.onprem.agent.errorcode.AgentErrorCodes;

import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskExecutor {

    private static final TaskExecutor INSTANCE = new TaskExecutor();

    private TaskExecutor() {

    }

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    private final static Logger LOGGER = Logger.getLogger(TaskExecutor.class.getName());

    private Deque<Task> statusQueue = new LinkedList<>();

    public Map<String, Object> executeTasks(List<TaskContext> taskContextList) {
        Map<String, Object> resultMap = new HashMap<>();
        try {
            for (TaskContext taskContext : taskContextList) {
                Optional<Task> optionalTask = TaskSupplierFactory.getINSTANCE().getExecutableTask(taskContext);
                if (optionalTask.isPresent()) {
                    Task task = optionalTask.get();
                    LOGGER.log(Level.INFO, "[PC] Going to execute Task Context {0}", new Object[]{taskContext.getTaskName()});
                    try {
                        statusQueue.push(task);
                        Object taskResult = task.executeTask();
                        if (taskResult != null) {
                            // Results are keyed by task name, so two contexts with the same name
                            // keep only the later result.
                            resultMap.put(taskContext.getTaskName().getName(), taskResult);
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.INFO, "[PC] Problem while executing task context : ", ex);
                        for (Task executedTask : statusQueue) {
                            try {
                                // A failing revert is logged and the loop moves on to the rest.
                                // Only RuntimeException is caught here, which is what revertTask
                                // throws.
                                revertTask(executedTask);
                            } catch (RuntimeException revertEx) {
                                LOGGER.log(Level.SEVERE, "[PC] Problem while reverting task : ", revertEx);
                            }
                        }
                        throw AgentErrorCodes.DEPLOYMENT_FAILED.getRuntimeError(ex, "problem while deploying app server");
                    }
                    LOGGER.log(Level.INFO, "[PC] Task Context {0} execution successful", new Object[]{taskContext.getTaskName()});
                } else {
                    // A context with no mapped task aborts the run without reverting the tasks
                    // already completed.
                    throw AgentErrorCodes.TASK_NOT_EXISTS.getRuntimeError("Tasks not exists. Task Name : " + taskContext.getTaskName());
                }
            }
        } finally {
            statusQueue.clear();
        }
        return resultMap;
    }

    /**
     * Wraps any failure from revert, checked or unchecked, in a DEPLOYMENT_REVERT_TASK_FAILED
     * runtime error.
     */
    public void revertTask(Task task) {
        try {
            task.revert();
        } catch (Exception ex) {
            throw AgentErrorCodes.DEPLOYMENT_REVERT_TASK_FAILED.getRuntimeError(ex, "Unable to revert the deployment");
        }
    }

}
