/*
 * Metric entity holding one sample of application memory, system memory, disk space and CPU usage,
 * with each field bound by @Column to a named column. Lombok generates getters and a builder, and
 * the builder also covers the fields inherited from MetricEntity.
 */
package com.zoho.onprem.fw.pc.core.components.general.metrics;

import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricEntity;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
public class DefaultAppMetric extends MetricEntity {
    @Column(name = "ALLOCATED_APP_MEMORY")
    private Long allocatedAppMemory;
    @Column(name = "USED_APP_MEMORY")
    private final Long usedAppMemory;
    @Column(name = "SYSTEM_TOTAL_MEMORY")
    private Long systemTotalMemory;
    @Column(name = "SYSTEM_AVAILABLE_MEMORY")
    private Long systemAvailableMemory;
    @Column(name = "DISK_TOTAL_SPACE")
    private Long diskTotalSpace;
    @Column(name = "DISK_AVAILABLE_SPACE")
    private Long diskAvailableSpace;
    @Column(name = "CPU_USAGE")
    private Integer cpuUsage;
}
