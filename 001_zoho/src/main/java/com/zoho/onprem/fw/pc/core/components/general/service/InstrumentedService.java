package com.zoho.onprem.fw.pc.core.components.general.service;

import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricEntity;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCleaner;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCollectable;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCollector;
import com.zoho.onprem.fw.pc.core.components.general.tasks.MetricsCleanerTask;
import com.zoho.onprem.fw.pc.core.components.general.tasks.MetricsCollectorTask;
import com.zoho.toolkit.conf.Config;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * This class defines a service that registers its metrics collectors and metrics cleaners with the corresponding tasks.
 * 
 * @param <MC> {@link MetricsCollectable} of this service
 * @param <ME> {@link MetricEntity} of this service
 */
public abstract class InstrumentedService<MC extends MetricsCollectable, ME extends MetricEntity> extends MonitoredService<MC> {

	/**
	 * Final. Collectors and cleaners go into the static managers of MetricsCollectorTask and
	 * MetricsCleanerTask before initializeInternal runs. They stay registered even if
	 * initializeInternal then throws.
	 */
	@Override
	protected final void doInitialize(Config config) throws Exception {
		getMetricsCollectors().forEach(metricsCollector -> MetricsCollectorTask.getExecutableManager().addExecutable(metricsCollector));
		getMetricsCleaners().forEach(metricsCleaner -> MetricsCleanerTask.getExecutableManager().addExecutable(metricsCleaner));
		initializeInternal(config);
	}

	@Nonnull
	protected Set<MetricsCollector<MC, ME>> getMetricsCollectors() {
		return Collections.emptySet();
	}

	@Nonnull
	protected Set<MetricsCleaner<MC, ME>> getMetricsCleaners() {
		return Collections.emptySet();
	}

	/**
	 * Subclass hook, called last during initialize, after metrics and health checkers are
	 * registered.
	 */
	protected abstract void initializeInternal(Config config) throws Exception;

}
