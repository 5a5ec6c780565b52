package com.zoho.onprem.fw.pc.core.components.general.tasks;

import com.zoho.onprem.fw.pc.common.component.task.monitor.InstanceController;

/**
 * This class defines a task that executes the collection of {@link InstanceController} from ExecutableManager.
 * 
 */
public class NodeControllerTask extends AbstractTask<InstanceController<?>> {
	
	/**
	 * Static, so every controller registered here goes into one set shared by all instances of
	 * this task.
	 */
	private static final ExecutableManager<InstanceController<?>> EXECUTABLE_MANAGER = new ExecutableManager<>();

	public static ExecutableManager<InstanceController<?>> getExecutableManager() {
		return EXECUTABLE_MANAGER;
	}

	@Override
	public ExecutableManager<InstanceController<?>> getExecutableMgr() {
		return getExecutableManager();
	}
}
