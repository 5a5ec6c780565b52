package com.zoho.onprem.fw.pc.common.component.task.monitor;

/**
 * Represents a listener for monitoring the reachability of an entity.
 * @param <I> The type of entity to monitor.
 */
public interface ReachabilityNotifier<I extends HealthCheckable> {

    /**
     * Called when the entity becomes reachable.
     *
     * @param instance The entity that became reachable.
     */
    void onReachable(I instance);

    /**
     * Called when the entity is not reachable.
     *
     * @param instance The entity that is not reachable.
     */
    void onNotReachable(I instance);
}
