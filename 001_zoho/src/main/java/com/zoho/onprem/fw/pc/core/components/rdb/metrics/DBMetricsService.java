/*
 * Collects database metrics for a node and stores them as DBMetric rows. fetchMetrics measures the
 * on-disk size of the server's pgsql data directory, then opens a connection to the node and reads
 * the postmaster start time and the number of user tables. It returns all three values together as
 * JSON. Any failure yields an empty result rather than partial data. getClazz, getTableName and
 * getMetricManager give the base service the entity class, the table and the non-cacheable manager
 * to use.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.metrics;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.general.metrics.AbstractMetricsService;
import com.zoho.onprem.fw.pc.core.components.rdb.DBUtil;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;
import com.zoho.onprem.fw.pc.util.PCUtil;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class DBMetricsService extends AbstractMetricsService<DBNode, DBMetric> {
  private static final Logger LOGGER = Logger.getLogger(DBMetricsService.class.getName());

  private final EntityManager<Long, DBMetric> metricManager =
      PCEntityManagerFactory.createNonCacheableEntityManager(DBMetric.class);

  protected DBMetricsService() {
    super();
  }

  @Override
  @Nonnull
  public Optional<JSONObject> fetchMetrics(@Nonnull DBNode node) {
    JSONObject metrics;
    String uptimeQuery = "SELECT pg_postmaster_start_time()";
    try {
      // The size is measured under the local server home; the node argument is used only to open
      // the database connection.
      Path dataDirPath = PCUtil.getServerHome().resolve("pgsql").resolve("data");

      long dataDirSize = FileUtils.sizeOfDirectory(getFile(dataDirPath));
      long cstoreFdwSize = FileUtils.sizeOfDirectory(getFile(dataDirPath.resolve("cstore_fdw")));
      // The cstore_fdw subdirectory is left out of the total: a 10 GB data directory holding 2 GB
      // of cstore_fdw files reports 8 GB.
      long actualSize = dataDirSize  - cstoreFdwSize;
      metrics = new JSONObject();

      metrics.put("dataSize", actualSize);

      DBUtil.execute(node, (conn) -> {
        Statement statement2 = conn.createStatement();
        ResultSet resultSet = statement2.executeQuery(uptimeQuery);
        if (resultSet.next()) {
          // The value is stored as epoch milliseconds; if the query returns no row, no uptime key
          // is added.
          metrics.put("uptime", resultSet.getTimestamp(1).getTime());
        }
        resultSet.close();
        statement2.close();
        metrics.put("tableCount", getTableCount(conn));
      });
    }
    catch (Exception e) {
      LOGGER.log(Level.WARNING, "Error occurred while collecting metrics for DATABASE.", e);
      return Optional.empty();
    }
    return Optional.of(metrics);
  }

  /**
   * Counts the rows of pg_stat_user_tables, which lists user tables, and returns -1 if the count
   * query yields no row.
   */
  protected int getTableCount(Connection conn) throws Exception {
    int tableCount = -1;
    String countQuery = "SELECT COUNT(*) as table_count from pg_stat_user_tables";
    try (PreparedStatement statement = conn.prepareStatement(countQuery); ResultSet rs = statement.executeQuery()) {
      if (rs.next()) {
        tableCount = rs.getInt("table_count");
      }
    }
    return tableCount;
  }

  private File getFile(Path filePath)  {
    return new File(filePath.toString());
  }

  @Override
  @Nonnull
  protected Class<DBMetric> getClazz() {
    return DBMetric.class;
  }

  @Override
  @Nonnull
  protected String getTableName() {
    return "PCDBMetric";
  }

  @Override
  public EntityManager<Long, DBMetric> getMetricManager() {
    return metricManager;
  }
}
