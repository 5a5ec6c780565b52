/*
 * Holds one static manager of connection retrievers, which services fill during preInit; the
 * inherited execute runs every retriever in it. The static getter and getExecutableMgr return that
 * same manager, so every instance sees one shared set.
 */
package com.zoho.onprem.fw.pc.core.components.general.tasks;

import com.zoho.onprem.fw.pc.core.components.multiapp.ConnectionRetriever;

/**
 * This class defines a task that executes the collection of {@link ConnectionRetriever} from ExecutableManager.
 * 
 */
public class ConnectionRetrieverTask extends AbstractTask<ConnectionRetriever<?>> {
	
	/**
	 * Eagerly created shared instance returned by INSTANCE().
	 */
	private static final ConnectionRetrieverTask INSTANCE = new ConnectionRetrieverTask();

	private static final ExecutableManager<ConnectionRetriever<?>> EXECUTABLE_MANAGER = new ExecutableManager<>();
	
	public static ExecutableManager<ConnectionRetriever<?>> getExecutableManager() {
		return EXECUTABLE_MANAGER;
	}

	@Override
	protected ExecutableManager<ConnectionRetriever<?>> getExecutableMgr() {
		return getExecutableManager();
	}

	public static ConnectionRetrieverTask INSTANCE() {
		return INSTANCE;
	}
}
