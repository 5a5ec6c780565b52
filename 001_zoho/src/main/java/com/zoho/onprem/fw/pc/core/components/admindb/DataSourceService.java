/*
 * Service whose preInit acts only when PersistenceInitializer.isMDS() is true: it registers the
 * agent gRPC processors, blocks until the node registration lock file is gone, then brings the
 * stored admin datasource URL in line with configuration and the primary database node. Each URL
 * change is written to the DatasourceEntity and followed by a datasource reinit, while unchanged
 * URLs are left alone. initialize does nothing, and registerNode yields DataSourceAutoRegister
 * only when MDS is set.
 */
package com.zoho.onprem.fw.pc.core.components.admindb;

import com.adventnet.ds.DataSourceManager;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.zoho.onprem.agent.communication.grpc.AgentReqDispatcherService;
import com.zoho.onprem.agent.deployment.processor.DefaultDeployProcessor;
import com.zoho.onprem.agent.processor.remotefile.DefaultRemoteFileProcessor;
import com.zoho.onprem.agent.processor.systeminfo.SystemInfoProcessor;
import com.zoho.onprem.fw.entity.DataStore;
import com.zoho.onprem.fw.entity.DatabaseConfig;
import com.zoho.onprem.fw.entity.DbContextInvoker;
import com.zoho.onprem.fw.pc.core.components.admindb.ds.DatasourceEntity;
import com.zoho.onprem.fw.pc.core.components.general.service.AbstractService;
import com.zoho.onprem.fw.pc.core.components.rdb.DBUtil;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBRole;
import com.zoho.onprem.fw.pc.core.entity.PCDBConfigSupplier;
import com.zoho.onprem.fw.pc.deployment.RegisterNode;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.toolkit.conf.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.SneakyThrows;

public class DataSourceService extends AbstractService {
    private static final Logger LOGGER = Logger.getLogger(DataSourceService.class.getName());
    public static final String DS_NAME = "pc_admin_ds";

    @Override
    protected void preInit(Config config) throws Exception {
        if (PersistenceInitializer.isMDS()) {
            LOGGER.log(Level.INFO, "[PC] ## DataSource Service INITIALIZED ##");
            // The processors are added before the blocking wait, so they are already registered
            // while this node waits on the lock file.
            addRegistrationProcessors();
            waitForNewNodeRegistration();
            DatabaseConfig databaseConfig = PCDBConfigSupplier.INSTANCE().get();
            String dsName = databaseConfig.getDataSourceName();
            // If no DataSource row has the configured name, the whole URL check is skipped.
            getAdminDsEntity(dsName).ifPresent(datasourceEntity -> {
                LOGGER.log(Level.INFO, "[PC] Verifying admin DB datasource URL");
                String currentUrl = datasourceEntity.getAdapterEntity().getUrl();
                String adminDbEndpoint = PCUtil.getConfig().getString("admin.db.endpoint", null);
                // With no admin.db.endpoint set, or a blank one, updatedUrl equals currentUrl and
                // the first update below does nothing.
                String updatedUrl = applyEndpointToJdbcUrl(currentUrl, adminDbEndpoint);
                updateDatasourceEntity(currentUrl, datasourceEntity, updatedUrl);
                DBNode adminDbNode = getAdminDbNode(databaseConfig);
                String adminDbUrl = DBUtil.getJdbcUrl(adminDbNode);
                // The second comparison starts from updatedUrl, so the primary node's JDBC URL is
                // what stays stored whenever it differs from the endpoint-adjusted URL.
                updateDatasourceEntity(updatedUrl, datasourceEntity, adminDbUrl);
                LOGGER.log(Level.INFO, "[PC] Admin DB datasource URL verification completed");
            });

            LOGGER.log(Level.INFO, "[PC] ## DataSource Service INITIALIZATION COMPLETED ##");
        }
    }

    @SneakyThrows
    private DBNode getAdminDbNode(DatabaseConfig databaseConfig) {
        // Looks up the PCDBNodeDetails row whose DB_ROLE is the primary role id, inside the
        // configured database's context; SneakyThrows lets checked exceptions from the lookup
        // escape without a throws clause.
        return DbContextInvoker.supply(databaseConfig, () -> {
            Criteria criteria = new Criteria(Column.getColumn("PCDBNodeDetails", "DB_ROLE"), DBRole.PRIMARY.getRoleId(), QueryConstants.EQUAL);
            return DataStore.findOrThrowByCriteria(DBNode.class, criteria);
        });
    }

    @SneakyThrows
    private void updateDatasourceEntity(String currentUrl, DatasourceEntity datasourceEntity, String newUrl) {
        // The write and the reinit happen only on a real change, so repeated starts with a stable
        // URL cause no reinit.
        if (!currentUrl.equals(newUrl)) {
            LOGGER.log(Level.INFO, "[PC] Updating admin DB datasource URL to: " + newUrl);
            datasourceEntity.getAdapterEntity().setUrl(newUrl);
            datasourceEntity.update();
            DataSourceManager.reinitDataSource(datasourceEntity.getDsName());
            LOGGER.log(Level.INFO, "[PC] Admin DB datasource URL updated successfully");
        } else {
            LOGGER.log(Level.INFO, "[PC] Admin DB datasource URL is already up-to-date.");
        }
    }

    private String applyEndpointToJdbcUrl(String jdbcUrl, String endpoint) {
        if (jdbcUrl == null || endpoint == null || endpoint.isBlank()) return jdbcUrl;

        Matcher m = Pattern
                .compile("(?i)^(jdbc:[a-z0-9]+://)([^/:;?]+)(?::\\d+)?(.*)$")
                .matcher(jdbcUrl);

        // URLs of another shape, such as jdbc:oracle:thin:@host, fail the match and are returned
        // unchanged.
        if (!m.matches()) return jdbcUrl;

        String prefix = m.group(1);
        String rest   = m.group(3);

        return prefix + endpoint + (rest == null ? "" : rest);
    }


    private Optional<DatasourceEntity> getAdminDsEntity(String dsName) throws Exception {
        Criteria adminDsCriteria = new Criteria(Column.getColumn("DataSource", "DSNAME"), dsName, QueryConstants.EQUAL);
        return DataStore.findByCriteria(DatasourceEntity.class, adminDsCriteria);
    }

    @Override
    protected void initialize(Config config) throws Exception {
    }

    public void waitForNewNodeRegistration() throws Exception {
        // The lock file is SERVER_HOME/bin/register.lock. Polling every 5 seconds has no timeout,
        // so startup blocks until the file is removed.
        Path lockPath = PCUtil.getServerHome().resolve("bin").resolve("register.lock");
        if (Files.exists(lockPath)) {
            ConsoleOut.println("Waiting for this node to be registered with the application server");
            while (Files.exists(lockPath)) {
                TimeUnit.SECONDS.sleep(5);
            }

            // Registration runs only when the lock existed on entry, and goes through
            // registerNode, which yields DataSourceAutoRegister only on MDS.
            registerNode().ifPresent(RegisterNode::registerNode);
        }
    }

    @Override
    public void destroy() throws Exception {
        LOGGER.log(Level.INFO, "[PC] ## DataSource Service DESTROYED ##");
    }

    @NonNull
    @Override
    protected Optional<RegisterNode> registerDefaultNode() {
        return Optional.empty();
    }

    @NonNull
    @Override
    protected Optional<RegisterNode> registerNode() {
        return Optional.ofNullable(PersistenceInitializer.isMDS() ? DataSourceAutoRegister.getINSTANCE() : null);
    }

    private void addRegistrationProcessors() {
        LOGGER.log(Level.INFO, "[PC] Initializing gRPC registration processors");
        AgentReqDispatcherService.addProcessor("DEFAULT_DEPLOY_PROCESSOR", DefaultDeployProcessor.getINSTANCE());
        AgentReqDispatcherService.addProcessor("REMOTE_FILE_PROCESSOR", DefaultRemoteFileProcessor.getINSTANCE());
        AgentReqDispatcherService.addProcessor("SYSTEM_INFO_PROCESSOR", SystemInfoProcessor.getINSTANCE());
        LOGGER.log(Level.INFO, "[PC] gRPC registration processors initialized");
    }
}
