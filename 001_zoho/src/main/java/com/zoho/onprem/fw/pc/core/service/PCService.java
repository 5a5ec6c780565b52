package com.zoho.onprem.fw.pc.core.service;

import com.zoho.toolkit.conf.Config;

/**
 * <p>
 * The {@code PCService} interface represents a general service in an On-premise Application,
 * SaasDB, Sub-application.
 */
public interface PCService {

    /**
     * Initializes the service.
     *
     * @param config to initialize the service
     */
    void init(Config config) throws Exception;

    /**
     * Starts the service.
     */
    default void start() throws Exception {
    }

    /**
     * Stops the service.
     */
    default void stop() throws Exception {
    }

    /**
     * Destroys the service and clean up the resources. This method is invoked when the service is disabled or the
     * On-premise Application, SaasDB are being shutted down.
     */
    void destroy() throws Exception;
}
