package com.zoho.onprem.fw.pc.core.components.general.tasks;

import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthChecker;

/**
 * This class defines a task that executes the collection of {@link HealthChecker} from ExecutableManager.
 * 
 */
public class NodeStatusCheckerTask extends AbstractTask<HealthChecker<?>> {
	
	/**
	 * Static, so every status checker registered through MonitoredService goes into one set shared
	 * by all instances of this task.
	 */
	private static final ExecutableManager<HealthChecker<?>> EXECUTABLE_MANAGER = new ExecutableManager<>();
	
	public static ExecutableManager<HealthChecker<?>> getExecutableManager() {
		return EXECUTABLE_MANAGER;
	}

	@Override
	public ExecutableManager<HealthChecker<?>> getExecutableMgr() {
		return getExecutableManager();
	}

}
