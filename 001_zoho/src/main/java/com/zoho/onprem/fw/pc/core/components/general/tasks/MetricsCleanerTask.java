package com.zoho.onprem.fw.pc.core.components.general.tasks;

import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCleaner;

/**
 * This class defines a task that executes the collection of {@link MetricsCleaner} from ExecutableManager.
 * 
 */
public class MetricsCleanerTask extends AbstractTask<MetricsCleaner<?, ?>> {

	/**
	 * Static, so every cleaner registered through InstrumentedService goes into one set shared by
	 * all instances of this task.
	 */
	private static final ExecutableManager<MetricsCleaner<?, ?>> EXECUTABLE_MANAGER = new ExecutableManager<>();
	
	public static ExecutableManager<MetricsCleaner<?, ?>> getExecutableManager() {
		return EXECUTABLE_MANAGER;
	}
	
	@Override
	public ExecutableManager<MetricsCleaner<?, ?>> getExecutableMgr() {
		return getExecutableManager();
	}
	
}
