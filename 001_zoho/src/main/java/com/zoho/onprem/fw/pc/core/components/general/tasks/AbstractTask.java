package com.zoho.onprem.fw.pc.core.components.general.tasks;

import com.zoho.onprem.fw.pc.common.component.task.Executable;
import com.zoho.onprem.fw.pc.common.task.PCTask;

/**
 * This class defines a task that executes the collection of {@link Executable} from ExecutableManager.
 * 
 */
public abstract class AbstractTask<E extends Executable> extends PCTask {
	
	/**
	 * Runs every registered executable in turn on the calling thread. An exception from one skips
	 * the rest for this run.
	 */
	@Override
	protected void execute(long taskId) {
		getExecutableMgr().getExecutables().forEach(Executable::execute);
	}
	
	protected abstract ExecutableManager<E> getExecutableMgr();
}
