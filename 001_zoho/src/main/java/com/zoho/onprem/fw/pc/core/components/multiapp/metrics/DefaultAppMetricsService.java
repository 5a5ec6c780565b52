/*
 * Gathers a snapshot of JVM heap, host memory, disk and CPU figures into a JSON object for any
 * default app node, then lets a subclass add node-specific keys. fetchMetrics is final and always
 * returns a present Optional, so subclasses can only extend its output through
 * setAdditionalMetrics.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.metrics;

import com.sun.management.OperatingSystemMXBean;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultAppNode;
import com.zoho.onprem.fw.pc.core.components.general.metrics.AbstractMetricsService;
import com.zoho.onprem.fw.pc.core.components.general.metrics.DefaultAppMetric;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.system.SystemInfo;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.Optional;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.json.JSONObject;

public abstract class DefaultAppMetricsService<N extends PCDefaultAppNode, ME extends DefaultAppMetric>
        extends AbstractMetricsService<N, ME> {

    private static final Logger LOGGER = Logger.getLogger(DefaultAppMetricsService.class.getName());

    private static final String MEM_AVAILABLE_KEY = "MemAvailable";

    @Nonnull
    @Override
    public final Optional<JSONObject> fetchMetrics(@Nonnull N node) {
        // The cast is needed because getTotalPhysicalMemorySize exists only on the
        // com.sun.management variant of the bean, and on a JVM whose bean lacks that type the cast
        // throws ClassCastException.
        OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

        // Disk
        File homeDir = new File(System.getProperty("user.dir")).toPath().getRoot().toFile();

        // App runtime
        Long allocatedMemory = Runtime.getRuntime().maxMemory();  // maximum heap the JVM may use
        // This is used heap in bytes, measured against the maximum heap above and not against host
        // memory.
        Long usedMemory = memoryBean.getHeapMemoryUsage().getUsed();

        // System
        Long systemTotalMemory = osBean.getTotalPhysicalMemorySize();
        Long systemAvailableMemory = CodeBlockExecutor
                .executeSilently(() -> SystemInfo.getInstance().getAvailableMemory());
        Long uptime = ManagementFactory.getRuntimeMXBean().getStartTime();

        JSONObject metricsJson = new JSONObject();
        // The split literal joins into the key diskAvailableSpace. Disk figures come from the root
        // of the working directory, such as / on Unix, and File returns 0 for both if that root
        // does not name a partition. org.json drops any key whose value is put as null.
        metricsJson
                .put("allocatedAppMemory", allocatedMemory)
                .put("usedAppMemory", usedMemory)
                .put("systemTotalMemory", systemTotalMemory)
                .put("systemAvailableMemory", systemAvailableMemory)
                .put("diskTotalSpace", homeDir.getTotalSpace())
                .put("disk" +
                        "AvailableSpace", homeDir.getFreeSpace())
                .put("cpuUsage", CodeBlockExecutor.executeSilently(() -> SystemInfo.getInstance().getCpuUsage()))
                .put("uptime", uptime);
        // This runs after the base keys are set, and put replaces an existing value, so a subclass
        // can add keys or overwrite a base key.
        setAdditionalMetrics(node, metricsJson);
        return Optional.of(metricsJson);
    }

    protected abstract void setAdditionalMetrics(N node, JSONObject jsonObject);

}
