/*
 * Metric entity for app nodes, mapped to the PCAppMetric table, with no fields beyond
 * DefaultAppMetric.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.metrics;

import com.zoho.onprem.fw.entity.annotation.Table;
import com.zoho.onprem.fw.pc.core.components.general.metrics.DefaultAppMetric;

import lombok.experimental.SuperBuilder;

@SuperBuilder
@Table(name = "PCAppMetric")
public class PCAppMetric extends DefaultAppMetric {

}
