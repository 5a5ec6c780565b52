/*
 * Broadcaster that serves only subscribers in the same application. Its remote send does nothing,
 * so publish reaches just the local subscribers. Each delivery runs on a fixed-size executor that
 * this instance creates under its own name.
 */
package com.zoho.onprem.fw.pc.core.communication.broadcast;

import com.adventnet.taskengine.inmemory.TaskExecutor;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

class InAppBroadcaster<ID extends Number, M> extends AbstractBroadcaster<ID, M> {
    private static final Logger LOGGER = Logger.getLogger(InAppBroadcaster.class.getName());
    private static final String EXECUTOR_NAME_PREFIX = "IN-APP_BROADCASTER_";
    private static final AtomicLong INSTANCE_COUNTER = new AtomicLong();

    private final String executorName;

    private InAppBroadcaster(@Nonnull Supplier<ID> nodeIdGetter) {
        super(nodeIdGetter);

        int threadPoolSize = getDefaultThreadPoolSize();
        int queueSize = getDefaultQueueSize();

        // The millisecond and counter suffix gives each instance its own executor name, which getExecutor
        // looks up later.
        executorName = EXECUTOR_NAME_PREFIX + System.currentTimeMillis() + "_" + INSTANCE_COUNTER.incrementAndGet();
        // The rejection callback only logs; it does not run the task that was turned away.
        CodeBlockExecutor.runAsUnchecked(() -> TaskExecutor.newFixedExecutor(executorName, threadPoolSize, queueSize, (Runnable runnable, ThreadPoolExecutor executor) -> {
            LOGGER.info("Thread has been rejected by the executor.");
        }));
    }

    static <ID extends Number, M> InAppBroadcaster<ID, M> create(@Nonnull Supplier<ID> nodeIdGetter) {
        return new InAppBroadcaster<>(nodeIdGetter);
    }

    @Override
    protected void broadcastToOtherApplications(String channelName, ID senderId, M actualMessage) throws Exception {}

    @Override
    protected TaskExecutor getExecutor() throws Exception {
        // Looks up the executor made in the constructor by the name stored there.
        return TaskExecutor.getExecutor(executorName);
    }
}
