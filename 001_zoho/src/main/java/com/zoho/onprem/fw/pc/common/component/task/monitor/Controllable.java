package com.zoho.onprem.fw.pc.common.component.task.monitor;

/**
 * Represents a controllable instance in the system.
 */
public interface Controllable extends HealthCheckable {

    /**
     * Attempts to start the instance.
     */
    void start() throws Exception;

    /**
     * Attempts to stop the instance.
     */
    void stop();
}
