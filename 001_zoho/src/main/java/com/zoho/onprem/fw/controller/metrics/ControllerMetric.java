/*
 * Stored metric row for a controller node, adding data size and table count columns to the default
 * app metric in the ControllerMetric table.
 */
package com.zoho.onprem.fw.controller.metrics;

import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;
import com.zoho.onprem.fw.pc.core.components.general.metrics.DefaultAppMetric;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Table(name = "ControllerMetric")
@Getter
@SuperBuilder
public class ControllerMetric extends DefaultAppMetric {
    
    @Column(name = "DATA_SIZE")
    private Long dataSize;
    
    @Column(name = "NO_OF_TABLES")
    private Long tableCount;
}
