package com.zoho.onprem.fw.pc.core.components.rdb;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerConfig;
import com.zoho.onprem.fw.pc.core.components.general.config.PCNodeService;
import com.zoho.onprem.fw.pc.core.components.admindb.ds.EntityManagerConfigFactory;
import com.zoho.onprem.fw.pc.core.components.rdb.config.ds.PCDataSourceEntity;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.rdb.ds.DataSourceManager;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

/**
 * Entry point to the relational database nodes, their data sources and the live data source pools.
 */
public class PCRdbAPI {

    private static final PCRdbAPI INSTANCE = new PCRdbAPI();

    private final RDBNodeService rdbNodeService;

    private final EntityManager<Long, PCDataSourceEntity> dataSourceEntityManager;

    private final DataSourceManager dataSourceManager;

    private PCRdbAPI() {
        this.rdbNodeService = RDBNodeService.INSTANCE();
        // The handlers of the config keep the live data sources in step with the stored rows; they reach the entity
        // manager only when they run, after it is set here.
        EntityManagerConfig<Long, PCDataSourceEntity> config = EntityManagerConfigFactory.create(this::getDataSourceEntityManager, PCDataSourceEntity.class);
        this.dataSourceEntityManager = PCEntityManagerFactory.createNonCacheableEntityManager(config);
        this.dataSourceManager = DataSourceManager.getInstance();
    }

    /**
     * Returns the database node with the primary role; throws if none has it.
     */
    public DBNode getPrimaryDBNode() {
        return CodeBlockExecutor.getWithUncheckedException(rdbNodeService::getPrimaryNode);
    }

    /**
     * Returns the service responsible for managing database nodes.
     */
    public PCNodeService<DBNode> getRdbNodeService() {
        return rdbNodeService;
    }

    /**
     * Returns the entity manager of the data sources of the database nodes.
     */
    public EntityManager<Long, PCDataSourceEntity> getDataSourceEntityManager() {
        return dataSourceEntityManager;
    }

    /**
     * Returns the manager of the live, non-transactional data sources.
     */
    public DataSourceManager getDataSourceManager() {
        return dataSourceManager;
    }

    /**
     * Returns the singleton instance of this class.
     */
    public static PCRdbAPI INSTANCE() {
        return INSTANCE;
    }
}
