package com.zoho.onprem.fw.pc.common.inmemory.task;

import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Periodic tasks are wrapped so that exceptions thrown by them are logged and the
 * task keeps running on the next cycle.
 */
class DefaultInMemoryTaskExecutor implements InMemoryTaskExecutor {

    private static final Logger LOGGER = Logger.getLogger(DefaultInMemoryTaskExecutor.class.getName());
    private static final DefaultInMemoryTaskExecutor INSTANCE = new DefaultInMemoryTaskExecutor();

    /**
     * Holds named pools only. The default pool is kept apart and never enters this map.
     */
    private final Map<String, ScheduledExecutorService> poolNameVsExecutor = new ConcurrentHashMap<>();
    private final ScheduledExecutorService defaultExecutor;

    private DefaultInMemoryTaskExecutor() {
        // Read once, when the singleton is built on the first getExecutor call. Later config
        // changes do not resize the pool. With no setting, the pool has 10 threads.
        int executorPoolSize = PCUtil.getConfig().getInt("in.memory.task.executor.default.size", 10);
        defaultExecutor = Executors.newScheduledThreadPool(executorPoolSize, NamedThreadFactory.create("IN_MEMORY_DEFAULT_POOL"));
    }

    /**
     * Please note that you can create multiple pool which is tagged with logical name.
     *
     * ie you can have X number of schedulers like below method
     * Method will fail if same poolName is used twice.
     *
     * <code>
     * ThreadFactory threadFactory = ...
     *
     * poolName = "pool_node_A" and poolSize = 10
     * poolName = "pool_node_B" and poolSize = 10
     * //etc.
     * </code>
     *
     * @param poolName      - Logical pool name. Must be unique across the application.
     * @param poolSize      - Thread Pool size to be used
     * @param threadFactory - It can be null; then a named thread factory is used
     */
    @Override
    public void createSchedulerPool(String poolName, int poolSize, ThreadFactory threadFactory) {
        // A duplicate name throws a runtime error instead of replacing an existing pool, which
        // would otherwise leave its tasks unreachable.
        if (poolNameVsExecutor.containsKey(poolName)) {
            throw PCCommonErrorCodes.IMTE_POOL_NAME_ALREADY_EXISTS.getRuntimeError("PoolName already exists");
        }

        // A null factory falls back to threads named after the pool, e.g. "pool_node_A-thread-1".
        ScheduledExecutorService executor
                = threadFactory != null ? Executors.newScheduledThreadPool(poolSize, threadFactory)
                : Executors.newScheduledThreadPool(poolSize, NamedThreadFactory.create(poolName));

        if (poolNameVsExecutor.putIfAbsent(poolName, executor) != null) {
            executor.shutdownNow();
            throw PCCommonErrorCodes.IMTE_POOL_NAME_ALREADY_EXISTS.getRuntimeError("PoolName already exists");
        }
    }

    /**
     * Please note that here we are adding NamedThreadFactory which creates named threads.
     *
     * @param poolName - Logical pool name. Must be unique across the application.
     * @param poolSize - Thread Pool size to be used
     */
    @Override
    public void createSchedulerPool(String poolName, int poolSize) {
        createSchedulerPool(poolName, poolSize, NamedThreadFactory.create(poolName));
    }

    /**
     * Creates and executes a one-shot action that becomes enabled after the given delay using default pool.
     *
     * @param task     - Actual task to be executed
     * @param delay    - the time from now to delay execution
     * @param timeUnit - the time unit of the delay parameter
     * @return the blocking future tasks
     */
    @Override
    @Nonnull
    public ScheduledFuture<?> schedule(@Nonnull Runnable task, long delay,
                                       @Nonnull TimeUnit timeUnit) {
        // One-shot tasks are not wrapped. An exception ends up in the returned future and is not
        // logged here.
        return schedule(null, task, delay, timeUnit);
    }

    @Override
    @Nonnull
    public <V> ScheduledFuture<V> schedule(@Nonnull Callable<V> callable, long delay,
                                           @Nonnull TimeUnit timeUnit) {
        return schedule(null, callable, delay, timeUnit);
    }

    @Override
    @Nonnull
    public ScheduledFuture<?> scheduleAtFixedRate(@Nonnull Runnable task, long initialDelay,
                                                  long period, @Nonnull TimeUnit timeUnit) {
        return scheduleAtFixedRate(null, task, initialDelay, period, timeUnit);
    }

    @Override
    @Nonnull
    public ScheduledFuture<?> scheduleWithFixedDelay(@Nonnull Runnable task, long initialDelay,
                                                     long delay, @Nonnull TimeUnit timeUnit) {
        return scheduleWithFixedDelay(null, task, initialDelay, delay, timeUnit);
    }

    @Override
    @Nonnull
    public ScheduledFuture<?> schedule(String poolName, @Nonnull Runnable task, long delay,
                                       @Nonnull TimeUnit timeUnit) {
        return getExecutorService(poolName).schedule(task, delay, timeUnit);
    }

    @Override
    @Nonnull
    public <V> ScheduledFuture<V> schedule(String poolName, @Nonnull Callable<V> callable,
                                           long delay, @Nonnull TimeUnit timeUnit) {
        return getExecutorService(poolName).schedule(callable, delay, timeUnit);
    }


    @Override
    @Nonnull
    public ScheduledFuture<?> scheduleAtFixedRate(String poolName, @Nonnull Runnable task, long initialDelay, long period, @Nonnull TimeUnit timeUnit) {
        // Wrapped because ScheduledExecutorService suppresses later runs of a periodic task that
        // throws. The wrapper catches Exception only, so an Error still ends the series.
        return getExecutorService(poolName).scheduleAtFixedRate(resilient(task), initialDelay, period, timeUnit);
    }

    @Override
    @Nonnull
    public ScheduledFuture<?> scheduleWithFixedDelay(String poolName, @Nonnull Runnable task, long initialDelay, long delay, @Nonnull TimeUnit timeUnit) {
        return getExecutorService(poolName)
                .scheduleWithFixedDelay(resilient(task), initialDelay, delay, timeUnit);
    }

    @Override
    public void shutdown() {
        // shutdownNow interrupts running tasks and drops queued ones. Pools stay in the map, so a
        // name cannot be created again, and later scheduling on it is rejected.
        defaultExecutor.shutdownNow();
        poolNameVsExecutor.values().forEach(ExecutorService::shutdownNow);
    }

    // null pool name -> default pool; unknown pool name -> error
    private ScheduledExecutorService getExecutorService(String poolName) {

        // The inner lookup turns a name missing from the map into
        // IMTE_POOL_NAME_IS_NOT_CREATED_YET.
        return NullSafeExecutor.tryGet(poolName, nonNullPoolName -> {
            ScheduledExecutorService executor = poolNameVsExecutor.get(nonNullPoolName);
            return NullSafeExecutor.tryGet(executor, Function.identity())
                    .orElseThrow(() -> PCCommonErrorCodes.IMTE_POOL_NAME_IS_NOT_CREATED_YET.getRuntimeError("Given pool name is not created yet. PoolName :: " + nonNullPoolName));
        }).orElse(defaultExecutor);
    }

    private static Runnable resilient(@Nonnull Runnable task) {
        // Returns normally after logging, so the executor schedules the next run.
        return () -> {
            try {
                task.run();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Uncaught exception in scheduled task [{0}] - task will continue on next cycle.", task.getClass().getName());
                LOGGER.log(Level.SEVERE, "", e);
            }
        };
    }

    /**
     * Package-private; outside code gets the instance through InMemoryTaskExecutor.getExecutor().
     */
    static DefaultInMemoryTaskExecutor INSTANCE() {
        return INSTANCE;
    }
}
