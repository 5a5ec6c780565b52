package com.zoho.onprem.fw.pc.core.components.general.monitor;

import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthCheckable;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ReachabilityNotifier;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 *
 * Notifier manager for health checkers
 *
 * @param <H> Type of the health checkable
 *
 */
public interface ReachabilityNotifierManager<H extends HealthCheckable> {
    /**
     * Add new reachability notifier
     * @param notifier The notifier
     */
    void addNotifier(@Nonnull ReachabilityNotifier<H> notifier);

    /**
     * Remove an existing reachability notifier
     * @param notifier The notifier
     */
    void removeNotifier(@Nonnull ReachabilityNotifier<H> notifier);

    /**
     * Get all notifiers. Returned reachability notifiers list cannot be modified.
     * @return All reachability notifiers
     */
    @Nonnull
    Set<ReachabilityNotifier<H>> getAllNotifiers();
}
