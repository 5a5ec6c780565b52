package com.zoho.onprem.fw.pc.core.components.general.tasks;

import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCollector;

/**
 * This class defines a task that executes the collection of {@link MetricsCollector} from ExecutableManager.
 * 
 */
public class MetricsCollectorTask extends AbstractTask<MetricsCollector<?, ?>> {
	
	/**
	 * Static, so every collector registered through InstrumentedService goes into one set shared
	 * by all instances of this task.
	 */
	private static final ExecutableManager<MetricsCollector<?, ?>> EXECUTABLE_MANAGER = new ExecutableManager<>();
	
	public static ExecutableManager<MetricsCollector<?, ?>> getExecutableManager() {
		return EXECUTABLE_MANAGER;
	}

	@Override
	public ExecutableManager<MetricsCollector<?, ?>> getExecutableMgr() {
		return getExecutableManager();
	}
}
