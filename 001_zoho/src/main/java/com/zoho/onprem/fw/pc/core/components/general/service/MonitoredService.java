/*
 * Implements AbstractService's initialize. It adds the subclass's status checkers to
 * NodeStatusCheckerTask's shared manager and its reachability checkers to the
 * NodeReachabilityCheckerTask singleton's manager, then delegates to doInitialize. Both checker
 * sets are empty unless overridden. Because initialize is final, checkers are always registered
 * before doInitialize runs.
 */
package com.zoho.onprem.fw.pc.core.components.general.service;

import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthCheckable;
import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthChecker;
import com.zoho.onprem.fw.pc.core.components.general.tasks.NodeReachabilityCheckerTask;
import com.zoho.onprem.fw.pc.core.components.general.tasks.NodeStatusCheckerTask;
import com.zoho.toolkit.conf.Config;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * This class defines a service that registers its status and reachability health checkers with the corresponding tasks.
 * 
 * @param <HC> {@link HealthCheckable} of this service
 */
public abstract class MonitoredService<HC extends HealthCheckable> extends AbstractService {

	@Override
	protected final void initialize(Config config) throws Exception {
		getStatusCheckers().forEach(healthChecker -> NodeStatusCheckerTask.getExecutableManager().addExecutable(healthChecker));
		getReachabilityCheckers().forEach(task -> NodeReachabilityCheckerTask.INSTANCE().getExecutableManager().addExecutable(task));
		doInitialize(config);
	}
	
	@Nonnull
	protected Set<HealthChecker<HC>> getStatusCheckers() {
		return Collections.emptySet();
	}
	
	@Nonnull
	protected Set<HealthChecker<HC>> getReachabilityCheckers() {
		return Collections.emptySet();
	}
	
	protected abstract void doInitialize(Config config) throws Exception;

}
