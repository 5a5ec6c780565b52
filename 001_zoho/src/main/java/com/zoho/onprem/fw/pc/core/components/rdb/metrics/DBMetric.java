/*
 * Persisted database metric record, mapped to table PCDBMetric, adding data size and user-table
 * count to the common metric fields.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.metrics;

import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricEntity;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@Table(name = "PCDBMetric")
public class DBMetric extends MetricEntity {
  @Column(name = "DATA_SIZE")
  private Long dataSize;
  @Column(name = "NO_OF_TABLES")
  private Long tableCount;
}
