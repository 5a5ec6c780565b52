/*
 * Adapts the task engine's Task to a simpler contract: executeTask passes only the task id to
 * execute, run through CodeBlockExecutor.runAsUnchecked so subclasses may throw checked
 * exceptions, and stopTask only logs a warning.
 */
package com.zoho.onprem.fw.pc.common.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.logging.Logger;

public abstract class PCTask implements Task {

	private static final Logger LOGGER = Logger.getLogger(PCTask.class.getName());

	public final void executeTask(TaskContext taskContext) {
		final long taskId = taskContext.getTaskID();
		CodeBlockExecutor.runAsUnchecked(() -> execute(taskId));
	}

	public void stopTask() throws TaskExecutionException {
		LOGGER.warning("stopTask Operation is not supported yet");
	}

	protected abstract void execute(long taskId) throws Exception;
}
