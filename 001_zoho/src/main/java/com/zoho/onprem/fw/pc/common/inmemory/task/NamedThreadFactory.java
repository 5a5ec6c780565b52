/*
 * Creates threads for scheduler pools, named after the pool plus a counter starting at 1, so pool
 * "X" yields "X-thread-1", then "X-thread-2"; the AtomicInteger keeps the numbers distinct when a
 * pool creates threads concurrently.
 */
package com.zoho.onprem.fw.pc.common.inmemory.task;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

public class NamedThreadFactory implements ThreadFactory {
    private final String poolName;
    private final AtomicInteger threadCount = new AtomicInteger(1);

    public static ThreadFactory create(@Nonnull String poolName) {
        return new NamedThreadFactory(poolName);
    }

    private NamedThreadFactory(@Nonnull String poolName) {
        this.poolName = poolName;
    }

    @Override
    public Thread newThread(@Nonnull Runnable r) {
        Thread t = new Thread(r);
        t.setName(poolName + "-thread-" + threadCount.getAndIncrement());
        // Forces non-daemon threads, so live pool threads keep the JVM running.
        if (t.isDaemon()) {
            t.setDaemon(false);
        }

        t.setPriority(Thread.NORM_PRIORITY);
        return t;
    }
}
