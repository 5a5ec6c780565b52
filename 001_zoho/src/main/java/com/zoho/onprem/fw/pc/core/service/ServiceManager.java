package com.zoho.onprem.fw.pc.core.service;

import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Lifecycle and lookup of PC services described by ServiceEntity rows.
 */
public interface ServiceManager {

    /**
     * Initializes the enabled services based on the order.
     */
    void start() throws Exception;

    /**
     * Destroys all the initialized services in the reverse order.
     */
    void stop() throws Exception;

    /**
     * Restarts the service by name.
     *
     * @param serviceName name of the {@link PCService} which has to be restarted.
     */
    void restart(@Nonnull String serviceName) throws Exception;

    /**
     * Enables the given service.
     *
     * @param id id of the service which has to be enabled.
     */
    void enable(long id) throws Exception;

    /**
     * Disables the given service.
     *
     * @param id id of the service which has to be disabled.
     */
    void disable(long id) throws Exception;

    /**
     * Returns the service configurations by id.
     *
     * @param id id of the service configuration.
     * @return {@link Optional} object which may or may not contains the service configuration of the given id.
     */
    Optional<ServiceEntity> getEntityById(@Nonnull Long id) throws Exception;

    /**
     * Returns the service configurations by name.
     *
     * @param name name of the service configuration.
     * @return {@link Optional} object which may or may not contains the service configuration of the given name.
     */
    Optional<ServiceEntity> getEntityByServiceName(@Nonnull String name) throws Exception;

    /**
     * Returns all the available service configurations.
     *
     * @return {@code Collection<ServiceEntity>}
     */
    @Nonnull
    Collection<ServiceEntity> getAll() throws Exception;

    /**
     * Returns true if the given service enabled for the current application.
     * This method can't be used to validate if the service is enabled or not. This method should be used to validate
     * the current application uses the given service.
     *
     * @param serviceName name of the service which has to be validated for current app.
     * @return true if the service exists for the current application.
     */
    boolean isServiceEnabledForCurrentApp(@Nonnull String serviceName) throws Exception;

    /**
     * Always returns the one static ServiceManagerImpl, so every caller shares the same running
     * services and their state.
     */
    static ServiceManager getInstance() {
        return ServiceManagerImpl.INSTANCE();
    }
}
