/*
 * Lifecycle service that sets up this node's background work in create. It first builds three
 * named scheduler pools sized from config, then schedules reachability checks, starts
 * ServiceManager, and schedules self-metrics collection and resource reloading. Node control,
 * cluster metrics collection and metrics cleanup are scheduled only when
 * DistExecutor.executeIfPrimary runs its block. start and stop do nothing, and destroy stops
 * ServiceManager.
 */
package com.zoho.onprem.fw.pc;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.TaskContext;
import com.zoho.onprem.fw.pc.common.inmemory.task.InMemoryTaskExecutor;
import com.zoho.onprem.fw.pc.core.components.general.tasks.MetricsCleanerTask;
import com.zoho.onprem.fw.pc.core.components.general.tasks.MetricsCollectorTask;
import com.zoho.onprem.fw.pc.core.components.general.tasks.NodeControllerTask;
import com.zoho.onprem.fw.pc.core.components.general.tasks.NodeReachabilityCheckerTask;
import com.zoho.onprem.fw.pc.core.components.multiapp.metrics.SelfMetricsCollectorTask;
import com.zoho.onprem.fw.pc.core.service.ServiceManager;
import com.zoho.onprem.fw.pc.resource.ResourceLoader;
import com.zoho.onprem.fw.pc.util.DistExecutor;
import com.zoho.onprem.fw.pc.util.PCUtil;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PCService implements Service {
    private static final Logger LOGGER = Logger.getLogger(PCService.class.getName());
    public static final String SERVICE_NAME = "PC_SERVICE";

    @Override
    public void create(DataObject dataObject) throws Exception {
        LOGGER.log(Level.INFO, "[PC] ###### INITIALIZING PC SERVICE #######");
        // These names are the keys that later scheduleAtFixedRate calls use to pick a pool, so
        // each pool must be created under the same string before anything is scheduled on it.
        String metricsPool = "PC_METRICS_POOL";
        String monitorPool = "PC_MONITOR_POOL";
        String commonPool = "PC_COMMON_POOL";

        // Config keys are read as written here; by default the pools get 2, 2 and 5 threads.
        int metricPoolSize = PCUtil.getConfig().getInt("pc.metrics.tasks.pool.sie", 2);
        int monitorPoolSize = PCUtil.getConfig().getInt("pc.monitor.tasks.pool.sie", 2);
        int commonPoolSize = PCUtil.getConfig().getInt("pc.common.tasks.pool.sie", 5);

        InMemoryTaskExecutor.getExecutor().createSchedulerPool(metricsPool, metricPoolSize);
        InMemoryTaskExecutor.getExecutor().createSchedulerPool(monitorPool, monitorPoolSize);
        InMemoryTaskExecutor.getExecutor().createSchedulerPool(commonPool, commonPoolSize);

        // Both default to 10 and are passed to the reachability task's own schedule method.
        int initialDelay = PCUtil.getConfig().getInt("node.monitor.initial.delay", 10);
        int period = PCUtil.getConfig().getInt("node.monitor.interval", 10);
        NodeReachabilityCheckerTask.INSTANCE().schedule(initialDelay, period);
        LOGGER.log(Level.INFO, "[PC] Node monitoring task scheduled for PC Service.");

        ServiceManager.getInstance().start();

        // A single TaskContext is created here and passed to every executeTask call below,
        // including the calls in the primary-only block.
        TaskContext taskContext = PCUtil.createDummyTaskContext();
        // Read as ints and widened to long; in minutes, so the defaults give a first run after 1
        // minute and then a run every 30.
        long metricsInitDelay = PCUtil.getConfig().getInt("node.metrics.collector.initial.delay", 1);
        long metricsDelay = PCUtil.getConfig().getInt("node.metrics.collector.interval", 30);

        // One task instance is reused for every scheduled run.
        SelfMetricsCollectorTask selfMetricsCollectorTask = new SelfMetricsCollectorTask();
        InMemoryTaskExecutor.getExecutor().scheduleAtFixedRate(
                metricsPool, () -> selfMetricsCollectorTask.executeTask(taskContext), metricsInitDelay, metricsDelay, TimeUnit.MINUTES
        );
        // Resource Loader
        initialDelay = PCUtil.getConfig().getInt("resource.reload.initial.delay", 60);
        // initialDelay and period are reused here; the reachability task has already been
        // scheduled with the earlier values, so overwriting them does not change it. The defaults
        // are 60 and 30.
        period = PCUtil.getConfig().getInt("resource.reload.period", 30);
        ResourceLoader.INSTANCE().schedule(initialDelay, period);

        // Cluster-wide tasks run only on the primary node
        DistExecutor.executeIfPrimary(() -> {
            LOGGER.log(Level.INFO, "[PC] Scheduling PC Service tasks....");

            // Defaults of 60 and 30 are in seconds, per the TimeUnit below; this is the only task
            // in this method scheduled in seconds.
            long _initialDelay = PCUtil.getConfig().getInt("node.controller.task.initial.delay", 60);
            long _period = PCUtil.getConfig().getInt("node.controller.task.interval", 30);

            NodeControllerTask nodeControllerTask = new NodeControllerTask();
            InMemoryTaskExecutor.getExecutor().scheduleAtFixedRate(
                    monitorPool, () -> nodeControllerTask.executeTask(taskContext), _initialDelay, _period, TimeUnit.SECONDS
            );

            // Shares metricsInitDelay and metricsDelay with the self-metrics collector, so both
            // run on the same cadence in the same pool.
            MetricsCollectorTask metricsCollectorTask = new MetricsCollectorTask();
            InMemoryTaskExecutor.getExecutor().scheduleAtFixedRate(
                    metricsPool, () -> metricsCollectorTask.executeTask(taskContext), metricsInitDelay, metricsDelay, TimeUnit.MINUTES
            );

            _initialDelay = PCUtil.getConfig().getInt("node.metrics.cleaner.initial.delay", 5);
            // The default 24 * 60 is 1440 minutes, one run a day, with the first run 5 minutes
            // after scheduling.
            _period = PCUtil.getConfig().getInt("node.metrics.cleaner.interval", 24 * 60);

            MetricsCleanerTask metricsCleanerTask = new MetricsCleanerTask();
            InMemoryTaskExecutor.getExecutor().scheduleAtFixedRate(
                    metricsPool, () -> metricsCleanerTask.executeTask(taskContext), _initialDelay, _period, TimeUnit.MINUTES
            );
        });
    }

    /**
     * Empty, because all setup happens in create.
     */
    @Override
    public void start() throws Exception {

    }

    @Override
    public void stop() throws Exception {

    }

    @Override
    public void destroy() throws Exception {
        LOGGER.log(Level.INFO, "[PC] ###### DESTROYING PC SERVICE ######");
        // Stops what ServiceManager.start began in create.
        ServiceManager.getInstance().stop();
        LOGGER.log(Level.INFO, "[PC] ###### PC SERVICE DESTROYED ######");
    }
}
