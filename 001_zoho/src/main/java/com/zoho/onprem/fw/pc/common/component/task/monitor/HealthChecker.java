package com.zoho.onprem.fw.pc.common.component.task.monitor;

import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.common.component.task.AbstractExecutable;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Abstract base class for health checkers that monitor and update the active status of instances.
 * This class provides a framework for checking instance reachability and triggering notifications
 * when the status changes. It is designed to be extended by concrete implementations that handle
 * specific types of instances.
 *
 * @param <I> The type of the instance being checked, which must implement {@link HealthCheckable}.
 */
public abstract class HealthChecker<I extends HealthCheckable> extends AbstractExecutable<I>{

    /** Logger for logging health check activities */
    private static final Logger LOGGER = Logger.getLogger(HealthChecker.class.getName());

    /**
     * Thread-safe map to store locks for each instance to ensure thread safety
     * when updating instance status.
     */
    private static final Map<String, Object> INSTANCE_LOCKS = Collections.synchronizedMap(new HashMap<>());

    /**
     * Starts the health check for the given instance.
     *
     * @param instance The instance to check.
     */
    @Override
    protected final void start(I instance) {
        checkAndUpdateStatus(instance);
    }

    /**
     * Checks the reachability of the instance and updates its status accordingly.
     * If the instance is reachable and the previous status was {@code INACTIVE},
     * the status is updated to {@code ACTIVE}. If the instance is not reachable
     * and the previous status was {@code ACTIVE}, the status is updated to {@code INACTIVE}.
     *
     * @param instance The instance to check and update.
     */
    public final void checkAndUpdateStatus(I instance) {
        try {
            // The status is read before pinging, so the ping result is compared with the stored
            // value.
            ActiveStatus previousStatus = getActiveStatus(instance);

            if (instance.ping()) {
                // Only transitions write. An ACTIVE instance that answers, or an INACTIVE one that
                // doesn't, causes no update and no notification.
                if (previousStatus == ActiveStatus.INACTIVE) {
                    updateActiveStatus(ActiveStatus.ACTIVE, instance);
                }
            } else {
                if (previousStatus == ActiveStatus.ACTIVE) {
                    updateActiveStatus(ActiveStatus.INACTIVE, instance);
                }
            }
        } catch (Exception e) {
            // Failures, including those from updateStatus, are logged and swallowed, so the pass
            // goes on to the remaining instances.
            LOGGER.log(Level.INFO, "Exception occurred while checking node health.", e);
        }
    }

    /**
     * Updates the active status of the instance and triggers notifications based on the new status.
     * If the status is {@code ACTIVE}, {@code onReachable} notifications are triggered.
     * Otherwise, {@code onNotReachable} notifications are triggered.
     *
     * @param status The new active status to set.
     * @param instance The instance whose status is being updated.
     * @throws Exception If an error occurs during the status update.
     */
    public void updateActiveStatus(@Nonnull ActiveStatus status, @Nonnull I instance) throws Exception {
        // The status is written before notifying. If updateStatus throws, no listener is called.
        updateStatus(status, instance);
        if(status == ActiveStatus.ACTIVE) {
            // Listeners run through executeSilently, since an exception escaping the parallel
            // forEach would end the remaining notifications of that event.
            trigger(instance, (listener) -> CodeBlockExecutor.executeSilently( (ThrowableBlockExecutor) () -> listener.onReachable(instance)));
        } else {
            trigger(instance, (listener) -> CodeBlockExecutor.executeSilently( (ThrowableBlockExecutor) () -> listener.onNotReachable(instance)));
        }
    }

    /**
     * Triggers a consumer action for all registered reachability notifiers.
     * This method processes notifiers in parallel and ensures thread safety
     * by using a lock specific to the instance being processed.
     *
     * @param instance The instance associated with the notifiers.
     * @param consumer The action to perform on each notifier.
     */
    private void trigger(I instance, Consumer<ReachabilityNotifier<I>> consumer) {
        String instanceClassName = instance.getClass().getName();
        String checkerClassName = this.getClass().getName();

        LOGGER.log(Level.INFO, "Triggering reachability event for instance: {0} from checker: {1}",
                new Object[]{instanceClassName, checkerClassName});

        // Runs on the default async executor. This method returns before any listener runs, and
        // exceptions inside the task never reach the caller.
        CompletableFuture.runAsync(() -> {
            // Notifiers are read when the task runs, not when the status changed.
            Set<ReachabilityNotifier<I>> notifiers = getAllNotifiers();

            if (notifiers.isEmpty()) {
                LOGGER.log(Level.INFO, "No reachability notifiers registered for instance: {0} from checker: {1}",
                        new Object[]{instanceClassName, checkerClassName});
                return;
            }

            LOGGER.log(Level.INFO, "Found {0} reachability notifiers for instance: {1} from checker: {2}",
                    new Object[]{notifiers.size(), instanceClassName, checkerClassName});

            Object lock;
            // The map's own monitor makes check-and-create atomic, so concurrent tasks for one key
            // get the same lock object.
            synchronized (INSTANCE_LOCKS) {
                // The key is checker class plus instance class, not the instance id. Events for
                // different instances of one type therefore queue behind each other.
                String lockKey = checkerClassName + "#" + instanceClassName;
                lock = INSTANCE_LOCKS.computeIfAbsent(lockKey, k -> new Object());
            }

            // One event's notifications never interleave with another event on the same key. Which
            // event goes first depends on which task takes the lock first.
            synchronized (lock) {
                LOGGER.log(Level.INFO, "Processing reachability notifiers in parallel for instance: {0} from checker: {1}",
                        new Object[]{instanceClassName, checkerClassName});

                // Within one event, notifiers run concurrently and in no fixed order.
                notifiers.stream().parallel().forEach(notifier -> {
                    String notifierClassName = notifier.getClass().getName();
                    LOGGER.log(Level.INFO, "Triggering reachability event for notifier: {0} (instance: {1}, checker: {2})",
                            new Object[]{notifierClassName, instanceClassName, checkerClassName});

                    consumer.accept(notifier);

                    LOGGER.log(Level.INFO, "Completed reachability event for notifier: {0} (instance: {1}, checker: {2})",
                            new Object[]{notifierClassName, instanceClassName, checkerClassName});
                });
            }

            LOGGER.log(Level.INFO, "Completed triggering reachability events for all notifiers. Instance: {0}, Checker: {1}",
                    new Object[]{instanceClassName, checkerClassName});
        });
    }

    /**
     * Retrieves the active status of the instance.
     * This method can be overridden by subclasses to provide custom logic for determining
     * the active status of the instance.
     *
     * @param instance The instance to check.
     * @return The active status of the instance.
     */
    protected ActiveStatus getActiveStatus(I instance) {
        // Override point. By default the instance's own status is used.
        return instance.getActiveStatus();
    }

    /**
     * Updates the active status of the instance.
     * This method must be implemented by subclasses to define how the status
     * is updated for the specific type of instance.
     *
     * @param status The new active status to set.
     * @param instance The instance whose status is being updated.
     * @throws Exception If an error occurs during the status update.
     */
    protected abstract void updateStatus(@Nonnull ActiveStatus status, @Nonnull I instance) throws Exception;

    /**
     * Retrieves all registered reachability notifiers for the instance.
     * This method must be implemented by subclasses to provide the set of notifiers
     * that should be triggered when the instance's status changes.
     *
     * @return A set of {@link ReachabilityNotifier} instances.
     */
    @Nonnull
    protected abstract Set<ReachabilityNotifier<I>> getAllNotifiers();
}
