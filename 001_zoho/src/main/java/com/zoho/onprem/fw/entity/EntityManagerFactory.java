/*
 * Builds entity managers, with or without a cache adapter, from an entity class, a full config or
 * a read-only config, through one shared instance. Class-only overloads first build a config
 * holding just the entity class, read-only configs are first copied into a full config, and every
 * overload ends in instantiateEntityManagerWithConfig, which creates the config provider and the
 * manager together. Read-only variants return the same cacheable or non-cacheable managers, typed
 * as ROEntityManager.
 */
package com.zoho.onprem.fw.entity;

import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import com.zoho.onprem.fw.functions.ThrowableFunction;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

/**
 * Entity Manager Factory
 */
@Deprecated
public class EntityManagerFactory {
    private static final Logger LOGGER = Logger.getLogger(EntityManagerFactory.class.getName());

    /**
     * Created eagerly; the private constructor leaves INSTANCE() as the only way to reach a
     * factory.
     */
    private static final EntityManagerFactory INSTANCE = new EntityManagerFactory();
    public static @Deprecated EntityManagerFactory INSTANCE() {
        return INSTANCE;
    }

    public <ID, E extends Entity<ID>> EntityManager<ID, E> createCacheableEntityManager(@Nonnull CacheAdapter<ID, E> cacheAdapter,
                                                                                        @Nonnull Class<E> entityClass) {
        // Only entityClass is set here, so every other config field stays as the builder leaves it
        // when unset.
        EntityManagerConfig<ID, E> config = createEntityManagerConfig(entityClass);
        return createCacheableEntityManager(cacheAdapter, config);
    }

    public <ID, E extends Entity<ID>> ROEntityManager<ID, E> createCacheableROEntityManager(@Nonnull CacheAdapter<ID, E> cacheAdapter,
                                                                                        @Nonnull Class<E> entityClass) {
        EntityManagerConfig<ID, E> config = createEntityManagerConfig(entityClass);
        // Returns a full cacheable EntityManager, which the compiler accepts as the
        // ROEntityManager return type.
        return createCacheableEntityManager(cacheAdapter, config);
    }

    public <ID, E extends Entity<ID>> EntityManager<ID, E> createCacheableEntityManager(@Nonnull CacheAdapter<ID, E> cacheAdapter,
                                                                                        @Nonnull EntityManagerConfig<ID, E> config) {
        // The lambda captures the cache adapter and passes it to the manager together with the
        // provider built in instantiateEntityManagerWithConfig.
        return instantiateEntityManagerWithConfig(config, (provider) -> new CacheableEntityManager<>(provider, cacheAdapter));
    }

    public <ID, E extends Entity<ID>> ROEntityManager<ID, E> createCacheableROEntityManager(@Nonnull CacheAdapter<ID, E> cacheAdapter,
                                                                                        @Nonnull ROEntityManagerConfig<ID, E> config) {
        return instantiateEntityManagerWithConfig(convertAndGet(config), (provider) -> new CacheableEntityManager<>(provider, cacheAdapter));
    }

    public <ID, E extends Entity<ID>> EntityManager<ID, E> createNonCacheableEntityManager(@Nonnull Class<E> entityClass) {
        EntityManagerConfig<ID, E> config = createEntityManagerConfig(entityClass);
        return createNonCacheableEntityManager(config);
    }

    public <ID, E extends Entity<ID>> ROEntityManager<ID, E> createNonCacheableROEntityManager(@Nonnull Class<E> entityClass) {
        EntityManagerConfig<ID, E> config = createEntityManagerConfig(entityClass);
        return createNonCacheableEntityManager(config);
    }

    public <ID, E extends Entity<ID>> EntityManager<ID, E> createNonCacheableEntityManager(@Nonnull EntityManagerConfig<ID, E> config) {
        return instantiateEntityManagerWithConfig(config, NonCacheableEntityManager::new);
    }

    public <ID, E extends Entity<ID>> ROEntityManager<ID, E> createNonCacheableROEntityManager(@Nonnull ROEntityManagerConfig<ID, E> config) {
        return instantiateEntityManagerWithConfig(convertAndGet(config), NonCacheableEntityManager::new);
    }

    @SneakyThrows
    private <ID, E extends Entity<ID>, EM extends ROEntityManager<ID, E>> EM instantiateEntityManagerWithConfig(@Nonnull EntityManagerConfig<ID, E> config, @Nonnull ThrowableFunction<EntityConfigProvider<ID, E>, EM> entityManagerFunction) {
        // Breaks a cycle: the provider's by-ID lookup needs the manager, but the manager is built
        // from the provider, so the manager is stored here only after it is constructed.
        AtomicReference<EM> atomicReference = new AtomicReference<>();
        Function<Set<ID>, List<E>> getEntitiesByIds = (ids) -> {
            LOGGER.log(Level.FINEST, "Fetching entities for IDs: {0}", ids);
            // The manager is read at call time, so this lookup must not run before the set below,
            // because until then get() returns null.
            return CodeBlockExecutor.getWithUncheckedException(() -> atomicReference.get().getAll(ids));
        };
        EntityConfigProvider<ID, E> entityConfigProvider = new DefaultEntityConfigProvider<>(config, getEntitiesByIds);
        EM entityManager = entityManagerFunction.apply(entityConfigProvider);
        atomicReference.set(entityManager);
        return entityManager;
    }

    private <ID, E extends Entity<ID>> EntityManagerConfig<ID, E> convertAndGet(ROEntityManagerConfig<ID, E> config) {
        // Copies only the entity class, exception handler supplier and DB config supplier; any
        // other field of the full config stays at its unset builder value.
        return EntityManagerConfig.<ID, E>builder().entityClass(config.getEntityClass())
                .exceptionHandlerSupplier(config.getExceptionHandlerSupplier())
                .dbConfigSupplier(config.getDbConfigSupplier()).build();
    }

    private <ID, E extends Entity<ID>> EntityManagerConfig<ID, E> createEntityManagerConfig(Class<E> entityClass) {
        return EntityManagerConfig.<ID, E>builder().entityClass(entityClass).build();
    }

    private EntityManagerFactory() {
    }

}
