/*
 * Runs every registered reachability checker one after another on each scheduled run. A single
 * eagerly created instance owns the checker manager that services fill during initialization.
 * schedule places that instance on the PC_MONITOR_POOL at a fixed rate measured in seconds, and a
 * second successful call throws. Each checker runs through CodeBlockExecutor.executeSilently on
 * its own, and so does the whole pass.
 */
package com.zoho.onprem.fw.pc.core.components.general.tasks;

import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthChecker;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.common.inmemory.task.InMemoryTaskExecutor;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class define a task that executes the collection of {@link HealthChecker} from {@link ExecutableManager}
 * to check whether nodes are reachable.
 * <br>
 * <br>
 * The task is scheduled at a fixed rate on the <code> PC_MONITOR_POOL </code> of {@linkplain InMemoryTaskExecutor}.
 */
public class NodeReachabilityCheckerTask implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(NodeReachabilityCheckerTask.class.getName());
	private static final NodeReachabilityCheckerTask INSTANCE = create();
	
	private final AtomicBoolean isScheduled = new AtomicBoolean();
	private final ExecutableManager<HealthChecker<?>> executableManager = new ExecutableManager<>();
	/**
	 * Read once when the singleton is built; true logs progress at INFO instead of FINE.
	 */
	private final boolean isDebugLog = PCUtil.getConfig().getBoolean("task.node.reachability.debug.log", false);

	@Override
	public void run() {
		CodeBlockExecutor.executeSilently((ThrowableBlockExecutor) this::executeTask);
	}

	private void executeTask() {
		Level logLevel = isDebugLog ? Level.INFO : Level.FINE; 
		LOGGER.log(logLevel, "[PC] Starting Node Reachability Task");
		getExecutableManager().getExecutables().forEach(executable -> {
			String clazzName = executable.getClass().getName();
			long threadId = Thread.currentThread().getId();
			LOGGER.log(logLevel, "[PC] Started Reachability Task for {0} on thread -> {1}", new Object[] {clazzName, threadId});
			// Each checker is wrapped separately rather than only the loop as a whole, with start
			// and end logged around it.
			CodeBlockExecutor.executeSilently((ThrowableBlockExecutor) executable::execute);
			LOGGER.log(logLevel, "[PC] Completed Reachability Task for {0}, on thread -> {1}", new Object[] {clazzName, threadId});
		});
		LOGGER.log(logLevel, "[PC] Completed Node Reachability Task");
	}

	/**
	 * The flag is set only after scheduleAtFixedRate returns, so a failed scheduling attempt
	 * leaves the task free to be scheduled again. Example: schedule(10, 60) runs first after 10
	 * seconds and then every 60 seconds.
	 */
	public synchronized void schedule(long initialDelay, long period) {
		if (isScheduled.get()) {
			throw PCCommonErrorCodes.TASK_ALREADY_SCHEDULED.getRuntimeError("Task is already scheduled");
		}
		String monitorPool = "PC_MONITOR_POOL";
		InMemoryTaskExecutor.getExecutor().scheduleAtFixedRate(monitorPool, this, initialDelay, period, TimeUnit.SECONDS);
		isScheduled.set(true);
	}
	
	private NodeReachabilityCheckerTask() {}
	private static NodeReachabilityCheckerTask create() {
		return new NodeReachabilityCheckerTask();
	}
	
	public static NodeReachabilityCheckerTask INSTANCE() {
		return INSTANCE;
	}

	public ExecutableManager<HealthChecker<?>> getExecutableManager(){
		return executableManager;
	}
}
