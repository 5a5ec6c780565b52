/*
 * Runs caller code against one shared, reusable entity manager whose entity class is chosen per
 * call and per thread. Each invoke method stores the entity class in a thread-local on the shared
 * config provider, passes the shared manager to the callback, and restores the previous class in a
 * finally block, so nested calls for different classes unwind correctly. Batch processors are
 * cached per entity class and send their work back through the same invoke path.
 */
package com.zoho.onprem.fw.entity;

import com.zoho.onprem.fw.entity.bulk.AbstractEntityBatchProcessor;
import com.zoho.onprem.fw.entity.bulk.EntityBatchProcessor;
import com.zoho.onprem.fw.entity.config.PersistenceConfig;
import com.zoho.onprem.fw.functions.ThrowableConsumer;
import com.zoho.onprem.fw.functions.ThrowableFunction;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

class ScopedEntityManagerInvoker {

    /**
     * Keys are held weakly, so a cached processor does not by itself keep its entity class
     * reachable; the synchronized wrapper lets threads share the cache.
     */
    private static final Map<Class<?>, EntityBatchProcessor<?, ?>> BATCH_PROCESSOR_CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    private static final EntityManager<?, ?> ENTITY_MANAGER = createReusableEntityManager();

    private static <ID, E extends Entity<ID>> EntityManager<ID, E> createReusableEntityManager() {
        var reusableEntityConfigProvider = ReusableEntityConfigProvider.<ID, E>getInstance();
        return new NonCacheableEntityManager<>(reusableEntityConfigProvider) {
            @Nonnull
            @Override
            public EntityBatchProcessor<ID, E> getBatchProcessor() {
                Class<E> entityClass = entityClass();
                // The class is read when the processor is requested and captured by the new
                // processor, so later batch work re-enters the scope for that class even if this
                // thread's current class has changed by then.
                return (EntityBatchProcessor<ID, E>) BATCH_PROCESSOR_CACHE.computeIfAbsent(entityClass, dummy -> createBatchProcessor(entityClass));
            }
        };
    }

    private static <ID, E extends Entity<ID>> EntityBatchProcessor<ID, E> createBatchProcessor(@Nonnull final Class<E> entityClass) {
        return new AbstractEntityBatchProcessor<>() {
            @Override
            protected void withEntityManager(@Nonnull ThrowableConsumer<EntityManager<ID, E>> action) throws Exception {
                invokeWithEntityManager(entityClass, action);
            }
        };
    }

    public static <ID, E extends Entity<ID>> void invokeWithEntityManager(@Nonnull final Class<E> entityClass,
                                                                          @Nonnull final ThrowableConsumer<EntityManager<ID, E>> consumer) throws Exception {
        final var configProvider = ReusableEntityConfigProvider.<ID, E>getInstance();
        // The previous value is null when no outer scope is active; restoring it in finally
        // returns the thread to exactly its earlier state, even if the consumer throws.
        final var previousEntityClass = configProvider.getAndSetEntityClass(entityClass);
        try {
            consumer.accept((EntityManager<ID, E>) ENTITY_MANAGER);
        } finally {
            configProvider.getAndSetEntityClass(previousEntityClass);
        }
    }

    public static <ID, E extends Entity<ID>, T> T invokeWithEntityManagerAndGet(@Nonnull final Class<E> entityClass,
                                                                          @Nonnull final ThrowableFunction<EntityManager<ID, E>, T> function) throws Exception {
        final var configProvider = ReusableEntityConfigProvider.getInstance();
        final var previousEntityClass = configProvider.getAndSetEntityClass(entityClass);
        try {
            return function.apply((EntityManager<ID, E>) ENTITY_MANAGER);
        } finally {
            configProvider.getAndSetEntityClass(previousEntityClass);
        }
    }

    private ScopedEntityManagerInvoker() {

    }

    static class ReusableEntityConfigProvider<ID, E extends Entity<ID>> implements EntityConfigProvider<ID, E> {

        private static final ReusableEntityConfigProvider<?, ?> INSTANCE = new ReusableEntityConfigProvider<>();

        /**
         * Keeping the class per thread lets concurrent threads use the one shared manager for
         * different entities at the same time.
         */
        private final ThreadLocal<Class<? extends Entity<?>>> entityClassThreadLocal = new ThreadLocal<>();

        public static <ID, E extends Entity<ID>> ReusableEntityConfigProvider<ID, E> getInstance() {
            return (ReusableEntityConfigProvider<ID, E>) INSTANCE;
        }

        @Override
        @Nonnull
        public Class<E> getEntityClass() {
            return (Class<E>) entityClassThreadLocal.get();
        }

        @Override
        @Nonnull
        public PersistenceConfig getPersistenceConfig() {
            return PersistenceConfig.DEFAULT;
        }

        public Class<? extends Entity<?>> getAndSetEntityClass(final Class<? extends Entity<?>> entityClass) {
            final Class<? extends Entity<?>> previous = entityClassThreadLocal.get();
            entityClassThreadLocal.set(entityClass);
            return previous;
        }

        /**
         * Removes this thread's entry rather than storing null.
         */
        public void clear() {
            entityClassThreadLocal.remove();
        }

        private ReusableEntityConfigProvider() {
        }
    }

}
