/*
 * Collects controller metrics on top of the default app metrics service. It adds the disk size of
 * the Postgres data and a count of matching tables to the JSON metrics it is given. Paths come
 * from the server home and the table filters come from configuration. The catalog query runs with
 * the node's columnar DB credentials. Any failure is logged and not rethrown, so keys not yet
 * written stay absent. The class, table name and non-cacheable entity manager link the results to
 * the ControllerMetric table.
 */
package com.zoho.onprem.fw.controller.metrics;

import com.zoho.onprem.fw.controller.node.config.ColDBConnectionDetails;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.cp.rdb.DBParams;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.metrics.DefaultAppMetricsService;
import com.zoho.onprem.fw.pc.core.components.rdb.DBUtil;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;
import com.zoho.onprem.fw.pc.util.PCUtil;

import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class ControllerMetricsService extends DefaultAppMetricsService<ControllerNode, ControllerMetric> {
    
    private static final Logger LOGGER = Logger.getLogger(ControllerMetricsService.class.getName());
    
    private final EntityManager<Long, ControllerMetric> metricManager;
    
    private ControllerMetricsService() {
        metricManager = PCEntityManagerFactory.createNonCacheableEntityManager(ControllerMetric.class);
    }
    
    @Override
    protected void setAdditionalMetrics(ControllerNode node, JSONObject metrics) {
        
        try {
            Path dataDirPath;
            // Bundled nodes keep pgsql one level above the server home, and only the cstore_fdw
            // subdirectory is measured. Other nodes measure the whole data directory under the
            // server home.
            if (node.getControllerNodeDetails().isBundled()) {
                dataDirPath = PCUtil.getServerHome().resolve("../").resolve("pgsql").resolve("data");
                metrics.put("dataSize", FileUtils.sizeOfDirectory(dataDirPath.resolve("cstore_fdw").toFile()));
            } else {
                dataDirPath = PCUtil.getServerHome().resolve("pgsql").resolve("data");
                metrics.put("dataSize", FileUtils.sizeOf(dataDirPath.toFile()));
            }
            
            // Counts tables, views and foreign tables (relkind r, v, f) in one schema whose names
            // match a POSIX regex through the ~ operator. For example, the pattern ^t_ would count
            // t_sales but not sales. The schema is compared with =, so the configured value must
            // be an exact name.
            String query = "SELECT COUNT(*) as tableCount"
                    + " FROM pg_catalog.pg_class  c"
                    + " JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace"
                    + " WHERE n.nspname = ?"
                    + " AND c.relkind IN ('r', 'v', 'f')"
                    + " AND c.relname ~ ?";
            ColDBConnectionDetails connDetails = node.getControllerNodeDetails().getColDBConnectionDetails();
            String tableNameRegex = PCUtil.getConfig().getString("metrics.db.table.name.regex");
            String schemaNameRegex = PCUtil.getConfig().getString("metrics.db.schema.name");
            // Connects to the default datasource URL, but with the node's own credentials.
            DBUtil.execute(DBParams.getWithDefaultDS().getURL(), connDetails.getUsername(), connDetails.getPassword(), connection -> {
                try (PreparedStatement statement = connection.prepareStatement(query)) {
                    statement.setString(1, schemaNameRegex);
                    statement.setString(2, tableNameRegex);
                    LOGGER.log(Level.INFO, "Query : {0}", statement.toString());
                    ResultSet rs = statement.executeQuery();
                    // COUNT(*) returns a single row even when nothing matches, so tableCount is
                    // written as 0 rather than left out.
                    if (rs.next()) {
                        metrics.put("tableCount", rs.getLong("tableCount"));
                    }
                    rs.close();
                }
            });
        } catch (Exception exception) {
            // A failed query still leaves dataSize in the metrics if it was written before the
            // error.
            LOGGER.log(Level.WARNING, "[PC] Error occurred while collecting metrics for controller, ERR : ", exception);
        }
    }
    
    @Nonnull
    @Override
    protected Class<ControllerMetric> getClazz() {
        return ControllerMetric.class;
    }
    
    @Nonnull
    @Override
    protected String getTableName() {
        return 
           "ControllerMetric";
    }
    
    @Override
    public EntityManager<Long, ControllerMetric> getMetricManager() {
        return metricManager;
    }
    
    //region Singleton
    
    private static final ControllerMetricsService INSTANCE =  new ControllerMetricsService();
    
    public static ControllerMetricsService INSTANCE() {
        return INSTANCE;
    }
    
    //endregion
}
