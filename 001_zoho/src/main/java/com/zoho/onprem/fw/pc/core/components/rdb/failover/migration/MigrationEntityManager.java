/*
 * Lazily creates and caches one non-caching entity manager for server entities and one for
 * database nodes. The migration code shares them through static getters.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.failover.migration;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;

public class MigrationEntityManager {

    /**
     * Each field stays null until the first call to its getter.
     */
    private static EntityManager<Long, ServerEntity> serverEntityManager = null;

    private static EntityManager<Long, DBNode> dbNodeEntityManager = null;

    /**
     * Synchronized so that concurrent first calls create only one manager; later calls return the
     * same instance.
     */
    public static synchronized EntityManager<Long, ServerEntity> getServerEntityManager() {
        if (serverEntityManager == null) {
            serverEntityManager = PCEntityManagerFactory.createNonCacheableEntityManager(ServerEntity.class);
        }
        return serverEntityManager;
    }

    public static synchronized EntityManager<Long, DBNode> getDBNodeEntityManager() {
        if (dbNodeEntityManager == null) {
            dbNodeEntityManager = PCEntityManagerFactory.createNonCacheableEntityManager(DBNode.class);
        }
        return dbNodeEntityManager;
    }
}
