/*
 * Holds the single database metrics service, chosen once at class load from config key
 * db.metrics.service.class.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.metrics;

import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsService;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.util.PCUtil;

public class DBMetricsServiceFactory {
  private static final DBMetricsServiceFactory INSTANCE = new DBMetricsServiceFactory();

  private final MetricsService<DBNode, DBMetric> dbMetricsService;

  private DBMetricsServiceFactory() {
    // The DBMetricsService fallback is constructed even when the config names another class; the
    // unchecked cast assumes that class is a MetricsService for DBNode and DBMetric.
    this.dbMetricsService =
        (MetricsService<DBNode, DBMetric>) PCUtil.getConfig().getInstance("db.metrics.service.class", new DBMetricsService());
  }

  public static DBMetricsServiceFactory INSTANCE() {
    return INSTANCE;
  }

  public MetricsService<DBNode, DBMetric> getDbMetricsService() { return dbMetricsService; }
}
