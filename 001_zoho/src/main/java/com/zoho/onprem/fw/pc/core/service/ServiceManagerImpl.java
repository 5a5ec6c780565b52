/*
 * Runs the lifecycle of PC services stored as ServiceEntity rows: start creates each enabled
 * service from its class name and calls init, stop destroys them in reverse order, and enable,
 * disable and restart act on single services. Live instances sit in serviceMap keyed by entity id,
 * and orderVsId maps each started service's order to its id. Both maps are filled only by
 * initService and emptied only by destroyService. Entities come from a cacheable entity manager
 * built once by the eager singleton's private constructor.
 */
package com.zoho.onprem.fw.pc.core.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.onprem.fw.config.ConfigsLoader;
import com.zoho.onprem.fw.config.Configurations;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerFactory;
import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.common.inmemory.task.InMemoryTaskExecutor;
import com.zoho.onprem.fw.pc.core.entity.cache.CacheAdapterFactory;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.factory.InstanceFactory;
import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.conf.ConfigFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

class ServiceManagerImpl implements ServiceManager {

    private static final Logger LOGGER = Logger.getLogger(ServiceManagerImpl.class.getName());
    private static final ServiceManagerImpl INSTANCE = new ServiceManagerImpl();
    private final Map<Long, PCService> serviceMap = new HashMap<>();
    /**
     * The reverse comparator keeps keys descending, so for orders 1, 2, 3 stop destroys in order
     * 3, 2, 1; a second service with the same order overwrites the first one's entry.
     */
    private final Map<Long, Long> orderVsId = new TreeMap<>(Comparator.reverseOrder());
    private final EntityManager<Long, ServiceEntity> entityManager;

    private ServiceManagerImpl() {
        CacheAdapter<Long, ServiceEntity> cacheAdapter = CacheAdapterFactory.createLocalCacheAdapter();
        this.entityManager = EntityManagerFactory.INSTANCE().createCacheableEntityManager(cacheAdapter, ServiceEntity.class);
    }

    @Override
    public void start() throws Exception {
        try {
            final String postfix = ".isEnabled";
            java.nio.file.Path serviceConfPath = PCUtil.getPCConfPath().resolve("pc_service.conf");
            Configurations configurations = ConfigsLoader.loadConfigs(serviceConfPath);
            // A service starts only when its stored flag is true and pc_service.conf does not set
            // <serviceName>.isEnabled to false, a missing key counting as true. Orders 3, 1, 2 are
            // initialized as 1, 2, 3; if one init throws, forEach stops and later services stay
            // unstarted.
            this.entityManager.getAll().stream()
              .filter(serviceEntity -> serviceEntity.getIsEnabled() && Boolean.TRUE.equals(configurations.getBoolean(serviceEntity.getServiceName() + postfix, Boolean.TRUE)))
              .sorted(Comparator.comparingLong(ServiceEntity::getOrder))
              .forEach(initService);

        } catch (Exception ex) {
            throw ex;
        }

    }

    @Override
    public void restart(@Nonnull String serviceName) throws Exception {
        // An unknown name does nothing; a known name with no live instance fails with a
        // NullPointerException from requireNonNull.
        Optional<ServiceEntity> optional = getEntityByServiceName(serviceName);
        if (optional.isPresent()) {
            final ServiceEntity serviceEntity = optional.get();
            final PCService service = this.serviceMap.get(serviceEntity.getId());
            Objects.requireNonNull(service, "Service '" + serviceName + "' was not initialized with this application.");
            // Destroying first removes the old instance from both maps so the new one takes over
            // its id and order entries.
            this.destroyService.accept(serviceEntity.getId(), service);
            this.initService.accept(serviceEntity);
        }
    }

    @Override
    public void stop() {
        // The ids are copied first because destroyService removes entries from orderVsId and
        // serviceMap, which would break iteration over the live maps.
        List<Long> serviceIds = new ArrayList<>(this.orderVsId.values());
        // Services whose order was taken by another id are destroyed last.
        this.serviceMap.keySet().stream().filter(id -> !serviceIds.contains(id)).forEach(serviceIds::add);
        serviceIds.forEach(serviceId -> destroyService.accept(serviceId, this.serviceMap.get(serviceId)));
        // The shared in-memory task executor is shut down only after every listed service has been
        // destroyed.
        InMemoryTaskExecutor.getExecutor().shutdown();
    }

    @Override
    public void enable(long serviceId) throws Exception {
        ServiceEntity entity = this.entityManager.getOrThrow(serviceId);
        if (entity.getIsEnabled()) {
            throw PCCommonErrorCodes.SERVICE_IS_ALREADY_ENABLED.getRuntimeError("The given service is already enabled.");
        }
        // The flag is stored before initialization, so a failing init throws after the entity is
        // already saved as enabled.
        entity.setIsEnabled(true);
        this.entityManager.update(entity);
        this.initService.accept(entity);
    }

    @Override
    public void disable(long serviceId) throws Exception {
        ServiceEntity entity = this.entityManager.getOrThrow(serviceId);
        if (!entity.getIsEnabled()) {
            throw PCCommonErrorCodes.SERVICE_IS_ALREADY_DISABLED.getRuntimeError("The given service is already disabled.");
        }
        entity.setIsEnabled(false);
        this.entityManager.update(entity);
        // The stored flag is cleared even if the service was never started in this process;
        // destroy runs only for a live instance.
        final PCService service = this.serviceMap.get(serviceId);
        if (service != null) {
            this.destroyService.accept(serviceId, service);
        }
    }

    @Override
    public Optional<ServiceEntity> getEntityById(@Nonnull Long serviceId) throws Exception {
        return entityManager.get(serviceId);
    }

    @Override
    public Optional<ServiceEntity> getEntityByServiceName(@Nonnull String serviceName) throws Exception {
        return entityManager.get(() -> new Criteria(Column.getColumn("PCService", "SERVICE_NAME"), (Object) serviceName, QueryConstants.EQUAL));
    }

    @Override
    @Nonnull
    public Collection<ServiceEntity> getAll() throws Exception {
        return entityManager.getAll();
    }

    @Override
    public boolean isServiceEnabledForCurrentApp(@Nonnull String serviceName) throws Exception {
        // True only when the entity exists and an instance was initialized in this process; the
        // stored isEnabled flag is not consulted.
        return this.getEntityByServiceName(serviceName)
          .filter(serviceEntity -> this.serviceMap.containsKey(serviceEntity.getId())).isPresent();
    }

    public static ServiceManagerImpl INSTANCE() {
        return INSTANCE;
    }

    private final Consumer<ServiceEntity> initService = serviceEntity -> {
        String serviceName = serviceEntity.getServiceName();
        try {
            LOGGER.log(Level.INFO, "[PC][{0}] #### STARTING {1} SERVICE OF PC SERVICE ##### ", new Object[]{serviceName, serviceName});
            Config config;
            java.nio.file.Path confDir = PCUtil.getPCConfPath().resolve(serviceEntity.getServiceName());
            if (Files.exists(confDir)) {
                // Every .properties, .json or .conf file in the service's own conf directory is
                // read into one Config; without that directory the service gets an empty Config.
                config = ConfigFactory.readConfigFromDirectory(confDir, "^.+\\.(properties|json|conf)$");
                LOGGER.log(Level.INFO, "[PC][{0}] CONFIGURATIONS Retrieved for {1} Service from {2}", new Object[]{serviceName, serviceName, confDir});
            } else {
                LOGGER.log(Level.INFO, "[PC][{0}] NO CONFIGURATIONS available for Service -> {1} in {2}", new Object[]{serviceName, serviceName, confDir});
                config = ConfigFactory.parseMap(Collections.emptyMap());
            }
            PCService service = (PCService) InstanceFactory.createWithDefaultConstructor(serviceEntity.getClassName());
            // The instance enters both maps before init runs, so a service whose init throws is
            // still destroyed later by stop or disable.
            serviceMap.put(serviceEntity.getId(), service);
            orderVsId.put(serviceEntity.getOrder(), serviceEntity.getId());
            LOGGER.log(Level.INFO, "[PC] ## INITIALIZING {0} SERVICE OF PC SERVICE ##", new Object[]{serviceName});
            service.init(config);
            LOGGER.log(Level.INFO, "[PC] SUCCESSFULLY INITIALIZED {0} SERVICE OF PC SERVICE", new Object[]{serviceName});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[PC][{0}] ##### SERVICE STARTUP FAILED, SERVICE NAME : {1} Service", new Object[]{serviceName, serviceName});
            throw PCCommonErrorCodes.SERVICE_UNABLE_TO_INITIALIZE.getRuntimeError(e, "Unable to initialize service, service name : " + serviceName);
        }
    };

    private final BiConsumer<Long, PCService> destroyService = (serviceId, service) -> {
        CodeBlockExecutor.executeSilently((ThrowableBlockExecutor) service::destroy);
        // The order entry is removed by matching its id value, since the caller passes only the
        // id.
        this.orderVsId.values().removeIf(id -> Objects.equals(id, serviceId));
        this.serviceMap.remove(serviceId);
    };
}
