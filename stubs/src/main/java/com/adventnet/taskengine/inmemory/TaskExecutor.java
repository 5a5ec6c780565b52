// Stand-in for the outside task engine's named in-memory executors (com.adventnet.taskengine.inmemory.TaskExecutor):
// a registry of bounded thread pools by name.
package com.adventnet.taskengine.inmemory;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {

    private static final Map<String, TaskExecutor> EXECUTORS = new ConcurrentHashMap<>();
    private final ThreadPoolExecutor pool;

    private TaskExecutor(ThreadPoolExecutor pool) {
        this.pool = pool;
    }

    public static TaskExecutor newFixedExecutor(String name, int threads, int queueSize, RejectedExecutionHandler handler) throws Exception {
        if (EXECUTORS.containsKey(name)) {
            throw new IllegalStateException("An executor named " + name + " exists already");
        }
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<>(queueSize), runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        }, handler);
        TaskExecutor executor = new TaskExecutor(pool);
        EXECUTORS.put(name, executor);
        return executor;
    }

    public static TaskExecutor getExecutor(String name) throws Exception {
        TaskExecutor executor = EXECUTORS.get(name);
        if (executor == null) {
            throw new IllegalArgumentException("No executor named " + name);
        }
        return executor;
    }

    public Future<?> submit(Runnable task) {
        return pool.submit(task);
    }

    public void shutdown() {
        pool.shutdown();
        EXECUTORS.values().remove(this);
    }
}
