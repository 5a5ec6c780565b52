/*
 * Persisted row of Redis node metrics in table PCRedisMetric. It adds memory and client-count
 * columns to the shared MetricEntity fields, and Lombok generates the getters and an
 * inheritance-aware builder.
 */
package com.zoho.onprem.fw.pc.core.components.redis.metrics;

import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricEntity;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Table(name = "PCRedisMetric")
@SuperBuilder
@Getter
public class PCRedisMetric extends MetricEntity {

    @Column(name = "ALLOCATED_MEMORY")
    private Long allocatedMemory;

    @Column(name = "USED_MEMORY")
    private Long usedMemory;

    @Column(name = "CONNECTED_CLIENTS")
    private Integer connectedClients;

}
