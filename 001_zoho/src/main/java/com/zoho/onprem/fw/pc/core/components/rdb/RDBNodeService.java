/*
 * Keeps DB node configuration in an entity manager backed by a centralised persistable cache, and
 * ties node changes to the data sources mapped to each node. After nodes are updated, the update
 * handler finds each node's data source ids through the node–datasource mapping table and passes
 * every matching data source entity to resetDSDetails. Before nodes are deleted, the deletion
 * handler deletes those data sources. Failures in either handler are rethrown. It also finds the
 * primary node by role and supplies the DB reachability checker.
 */
package com.zoho.onprem.fw.pc.core.components.rdb;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerConfig;
import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import com.zoho.onprem.fw.entity.handler.EntityDeletionHandler;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.functions.ThrowableFunction;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.pc.common.component.config.NodeConfigManagerFactory;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import com.zoho.onprem.fw.pc.core.cache.PCCacheFactory;
import com.zoho.onprem.fw.pc.core.cache.PCMarshallerRegistry;
import com.zoho.onprem.fw.pc.core.components.general.config.DefaultNodeService;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeReachabilityChecker;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeStatusChecker;
import com.zoho.onprem.fw.pc.core.components.rdb.config.ds.PCDataSourceEntity;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBRole;
import com.zoho.onprem.fw.pc.core.entity.cache.CacheAdapterFactory;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

class RDBNodeService extends DefaultNodeService<DBNode> {

    /**
     * Created when the class loads, so the marshaller registration and cache setup in the
     * constructor run once for this instance.
     */
    private static final RDBNodeService INSTANCE = new RDBNodeService();
    private final EntityManager<Long, DBNode> entityManager;
    /**
     * Maps a node id to the ids of its mapped data sources; both the update handler and the
     * deletion handler use it.
     */
    private final ThrowableFunction<Long, Set<Long>> dsIdGetter = nodeId -> fetchDataSourceIds((Long) nodeId);

    private RDBNodeService() {
        // DBNode is registered with the encrypted marshaller before the cache holding DBNode
        // values is obtained.
        PCMarshallerRegistry.registerEncryptedMarshaller(DBNode.class);
        PCCache<Long, DBNode> pcCache = PCCacheFactory.<Long, DBNode>getOrCreateCentralisedPersistableCache("RDB_NODE_CACHE", Long.class, DBNode.class);
        CacheAdapter<Long, DBNode> cacheAdapter = CacheAdapterFactory.createCacheAdapter(pcCache);
        EntityManagerConfig<Long, DBNode> config = EntityManagerConfig.<Long, DBNode>builder()
                .entityClass(DBNode.class)
                .entityDeletionHandlerSupplier(this::getNodeDeletionHandler)
                .entityUpdateHandlerSupplier(this::getNodeUpdateHandler)
                .build();
        entityManager = NodeConfigManagerFactory.createNodeConfigManager(cacheAdapter, config);
    }

    @Nonnull
    @Override
    public EntityManager<Long, DBNode> getNodeConfigManager() {
        return entityManager;
    }

    @Nonnull
    @Override
    public NodeReachabilityChecker<DBNode> getNodeReachabilityChecker() {
        return DatabaseReachabilityChecker.INSTANCE();
    }

    @Nonnull
    @Override
    public NodeStatusChecker<DBNode> getNodeStatusChecker() {
        // DB nodes have no status checker; any call throws.
        throw new UnsupportedOperationException();
    }

    @Nonnull
    private EntityUpdateHandler<Long, DBNode> getNodeUpdateHandler() {
        return new EntityUpdateHandler.DefaultHandler<Long, DBNode>() {
            @Override
            public void afterUpdate(Set<Long> ids) throws Exception {
                // Reloads the updated nodes by id and visits every data source mapped to each one.
                Collection<DBNode> dbNodes = getNodeConfigManager().getAll(ids);

                for (DBNode dbNode : dbNodes) {
                    Set<Long> dsIds = dsIdGetter.apply(dbNode.getId());
                    Collection<PCDataSourceEntity> dsEntities = PCRdbAPI.INSTANCE().getDataSourceEntityManager().getAll(dsIds);
                    for (PCDataSourceEntity dsEntity : dsEntities) {
                        resetDSDetails(dsEntity, dbNode);
                    }
                }
            }

            @Override
            public void onFail(Exception exception) throws Exception {
                // Rethrows so that a failed update reaches the caller.
                throw exception;
            }
        };
    }

    private void resetDSDetails(PCDataSourceEntity dsEntity, DBNode node) {
    }

    @Nonnull
    private EntityDeletionHandler<Long, DBNode> getNodeDeletionHandler() {
        return new EntityDeletionHandler.DefaultHandler<Long, DBNode>() {
            @Override
            public void beforeDelete(ThrowableSupplier<Collection<DBNode>> entitiesSupplier) throws Exception {
                // For each node about to be deleted, deletes all data sources mapped to it, one
                // node at a time.
                for (DBNode dbNode : entitiesSupplier.get()) {
                    Set<Long> dsIds = dsIdGetter.apply(dbNode.getId());
                    PCRdbAPI.INSTANCE().getDataSourceEntityManager().deleteAll(dsIds);
                }
            }

            @Override
            public void onFail(Exception exception) throws Exception {
                // Rethrows so that a failed deletion reaches the caller.
                throw exception;
            }
        };
    }

    @Nonnull DBNode getPrimaryNode() throws Exception {
        // Matches the node whose PCDBNodeDetails.DB_ROLE equals the primary role id; the criteria
        // is passed as a supplier.
        return getNodeConfigManager().getOrThrow(() -> new Criteria(Column.getColumn("PCDBNodeDetails", "DB_ROLE"), DBRole.PRIMARY.getRoleId(), QueryConstants.EQUAL));
    }

    public static RDBNodeService INSTANCE() {
        return INSTANCE;
    }

    /**
     * Joins DataSource to PCDBNodeDatasourceMapping on DSID = DS_ID, filters by node id, and
     * collects the DSID values into a set, so each id appears once.
     */
    private static Set fetchDataSourceIds(Long nodeId) throws Exception {

        return PCRdbAPI.INSTANCE().getDataSourceEntityManager().customGet((SelectQuery selQuery) -> {
            Criteria criteria = new Criteria(Column.getColumn("PCDBNodeDatasourceMapping", "NODE_ID"), nodeId, QueryConstants.EQUAL);
            Join join = new Join("DataSource", "PCDBNodeDatasourceMapping", new String[]{"DSID"}, new String[]{"DS_ID"}, 2);
            selQuery.addJoin(join);
            selQuery.setCriteria(criteria);
            selQuery.addSelectColumn(Column.getColumn("DataSource", "DSID"));
        }).getRowsAsStream("DataSource").map(row -> (Long) row.getLong("DSID")).collect(Collectors.toSet());

    }
}
