package com.zoho.onprem.fw.pc.common.inmemory.task;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/** Schedules in-memory tasks on the local node using scheduled thread pools.
 * */
public interface InMemoryTaskExecutor {

    /** Please note that you can create multiple pool which is tagged with logical name.
     *
     * ie you can have X number of schedulers like below method
     * Method will fail if same poolName is used twice.
     *
     * <code>
     *     ThreadFactory threadFactory = ...
     *
     *     createSchedulerPool("pool_node_A",10, threadFactory);
     *     createSchedulerPool("pool_node_B",10, threadFactory);
     * </code>
     *
     *
     * @param poolName - Logical pool name. Must be unique across the application.
     * @param poolSize - Scheduler Thread Pool size to be used
     * @param threadFactory - It can be null; then a named thread factory is used
     *
     * */
    void createSchedulerPool(String poolName, int poolSize, ThreadFactory threadFactory);

    /**
     * Scheduler pool will be created with default named thread factory
     *
     * @param poolName - Logical pool name. Must be unique across the application.
     * @param poolSize - Scheduler Thread Pool size to be used
     * */
    void createSchedulerPool(String poolName, int poolSize);

    /**
     * Creates and executes a one-shot action that becomes enabled after the given delay using default pool.
     *
     * @param task     - Actual task to be executed
     * @param delay    - the time from now to delay execution
     * @param timeUnit - the time unit of the delay parameter
     * @return the blocking future tasks
     */
    @Nonnull
    ScheduledFuture<?> schedule(@Nonnull Runnable task, long delay, @Nonnull TimeUnit timeUnit);

    /**
     * Creates and executes a one-shot callable that becomes enabled after the given delay using default pool.
     *
     * @param callable - Actual callable object to be executed
     * @param delay    - the time from now to delay execution
     * @param timeUnit - Timeunit of delay
     * @param <V>      event/callable result data type
     * @return the blocking future task
     */
    @Nonnull
    <V> ScheduledFuture<V> schedule(@Nonnull Callable<V> callable, long delay, @Nonnull TimeUnit timeUnit);

    /**
     * Creates and executes a periodic action on the default pool that becomes enabled first after the given
     * initial delay, and subsequently with the given period; that is executions will commence after initialDelay,
     * then initialDelay + period, then initialDelay + 2 * period, and so on. Exceptions thrown by the task are
     * logged and do not suppress subsequent executions. The task will only terminate via cancellation or
     * termination of the executor. If any execution of this task takes longer than its period, then subsequent
     * executions may start late, but will not concurrently execute.
     *
     * @param task         - Actual task to be executed
     * @param initialDelay - the time to delay first execution
     * @param delay        - the period between successive executions
     * @param timeUnit     - the time unit of the initialDelay and period parameters
     * @return a ScheduledFuture representing pending completion of the series of various repeated tasks
     */
    @Nonnull
    ScheduledFuture<?> scheduleAtFixedRate(@Nonnull Runnable task, long initialDelay, long delay, @Nonnull TimeUnit timeUnit);

    /**
     * Creates and executes a periodic action on the default pool that becomes enabled first after the given
     * initial delay, and subsequently with the given delay between the termination of one execution and the
     * commencement of the next. Exceptions thrown by the task are logged and do not suppress subsequent
     * executions. The task will only terminate via cancellation or termination of the executor.
     *
     * @param task         - Actual task to be executed
     * @param initialDelay - the time to delay first execution
     * @param delay        - the delay between the termination of one execution and the commencement of the next
     * @param timeUnit     - the time unit of the initialDelay and delay parameters
     * @return a ScheduledFuture representing pending completion of the series of various repeated tasks
     */
    @Nonnull
    ScheduledFuture<?> scheduleWithFixedDelay(@Nonnull Runnable task, long initialDelay, long delay, @Nonnull TimeUnit timeUnit);

    /**
     * Creates and executes a one-shot action that becomes enabled after the given delay
     *
     * @param poolName - Scheduler poolName which you have created earlier; null means the default pool
     * @param task - Actual task to be executed
     * @param delay - the time from now to delay execution
     * @param timeUnit - the time unit of the delay parameter
     */
    @Nonnull
    ScheduledFuture<?> schedule(String poolName, @Nonnull Runnable task, long delay, @Nonnull TimeUnit timeUnit);


    /**
     * Creates and executes a one-shot callable that becomes enabled after the given delay
     *
     * @param poolName - Scheduler poolName which you have created earlier; null means the default pool
     * @param callable - Actual callable object to be executed
     * @param delay    - the time from now to delay execution
     * @param timeUnit - Timeunit of delay
     * @param <V>      event/callable result data type
     * @return the blocking future task
     */
    @Nonnull
    <V> ScheduledFuture<V> schedule(String poolName, @Nonnull Callable<V> callable, long delay, @Nonnull TimeUnit timeUnit);

    /**
     * Named-pool form of scheduleAtFixedRate. A null name means the default pool, and a name never
     * created throws IMTE_POOL_NAME_IS_NOT_CREATED_YET. Exceptions thrown by the task are logged
     * and the next run still happens. Runs of one task never overlap; a run longer than the period
     * delays the next.
     */
    @Nonnull
    ScheduledFuture<?> scheduleAtFixedRate(String poolName, @Nonnull Runnable task, long initialDelay, long period, @Nonnull TimeUnit timeUnit);

    /**
     * Named-pool form of scheduleWithFixedDelay, with the same pool-name and exception rules as
     * scheduleAtFixedRate above. The delay counts from the end of one run to the start of the
     * next. With a delay of 5 seconds and a run of 2 seconds, runs start 7 seconds apart.
     */
    @Nonnull
    ScheduledFuture<?> scheduleWithFixedDelay(String poolName, @Nonnull Runnable task, long initialDelay, long delay, @Nonnull TimeUnit timeUnit);

    /**
     * Immediately shuts down the default pool and all created pools.
     */
    void shutdown();

    /**
     * Returns the one process-wide executor. The first call builds it, with its default pool sized
     * from config. Pools created through it are shared by all callers until shutdown.
     */
    static InMemoryTaskExecutor getExecutor() {
        return DefaultInMemoryTaskExecutor.INSTANCE();
    }
}
