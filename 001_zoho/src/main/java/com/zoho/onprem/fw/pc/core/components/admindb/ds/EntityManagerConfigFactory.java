/*
 * Builds an entity-manager config whose add, update and delete hooks keep the datasources
 * registered in DataSourceManager in step with the stored DataSource rows. After an add, the new
 * rows are read back through the supplied manager and each one is registered. Before an update,
 * each row's current name is recorded by id, so that afterUpdate can either re-create a renamed
 * datasource or reinitialize it under the same name. Before a delete, the rows are captured, so
 * that onSuccess can destroy each datasource by name. The update and delete handlers keep state
 * between their before and after calls, so both calls must reach the same handler instance, in
 * that order.
 */
package com.zoho.onprem.fw.pc.core.components.admindb.ds;

import com.adventnet.ds.DataSourceManager;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerConfig;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.entity.handler.EntityDeletionHandler;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

public class EntityManagerConfigFactory {

    /**
     * The manager is passed as a supplier and is only called inside the hooks, so the config can
     * be built before the manager exists. Each handler supplier creates a new handler object on
     * every call.
     */
    public static <DS extends DatasourceEntity> EntityManagerConfig<Long, DS> create(@Nonnull Supplier<EntityManager<Long, DS>> entityManagerSupplier, Class<DS> dsClass) {
        return EntityManagerConfig.<Long, DS>builder().entityClass(dsClass).entityAdditionHandlerSupplier(() -> getEntityAdditionHandler(entityManagerSupplier))
                .entityUpdateHandlerSupplier(() -> getEntityUpdateHandler(entityManagerSupplier))
                .entityDeletionHandlerSupplier(EntityManagerConfigFactory::getEntityDeletionHandler).build();
    }

    private static <DS extends DatasourceEntity> EntityAdditionHandler<Long, DS> getEntityAdditionHandler(Supplier<EntityManager<Long, DS>> entityManagerSupplier) {
        return new EntityAdditionHandler.DefaultHandler<>() {
            @Override
            public void afterAdd(Set<Long> entityIds) throws Exception {
                // afterAdd receives only ids, so the full rows, including the adapter settings
                // that addDatasource needs, are read back here.
                Collection<DS> entities = entityManagerSupplier.get().getAll(entityIds);
                for (DS datasourceEntity : entities) {
                    addDatasource(datasourceEntity);
                }
            }
        };
    }

    private static <DS extends DatasourceEntity> EntityUpdateHandler<Long, DS> getEntityUpdateHandler(Supplier<EntityManager<Long, DS>> entityManagerSupplier) {
        return new EntityUpdateHandler.DefaultHandler<>() {
            // Holds each id's name as it was before the update. It is filled in beforeUpdate and
            // read in afterUpdate.
            private final Map<Long, String> idVsDSName = new HashMap<>();

            @Override
            public void beforeUpdate(ThrowableSupplier<Collection<DS>> entitiesSupplier) throws Exception {
                entitiesSupplier.get().forEach(datasourceEntity -> idVsDSName.put(datasourceEntity.getId(), datasourceEntity.getDsName()));
            }

            @Override
            public void afterUpdate(Set<Long> entityIds) throws Exception {
                Collection<DS> updatedDSEntities = entityManagerSupplier.get().getAll(entityIds);
                for (DS datasourceEntity : updatedDSEntities) {
                    String oldDSName = idVsDSName.get(datasourceEntity.getId());
                    String newDSName = datasourceEntity.getDsName();
                    // A renamed row, for example "reports" changed to "reports2", still has its
                    // datasource registered under "reports". That one is destroyed and a new one
                    // is added as "reports2". An unchanged name is reinitialized in place.
                    if (!oldDSName.equals(newDSName)) {
                        DataSourceManager.destroyDataSource(oldDSName, true);
                        addDatasource(datasourceEntity);
                    } else {
                        DataSourceManager.reinitDataSource(newDSName);
                    }
                }

            }
        };
    }

    private static <DS extends DatasourceEntity> EntityDeletionHandler<Long, DS> getEntityDeletionHandler() {
        return new EntityDeletionHandler.DefaultHandler<>() {
            // Captured before the delete because afterwards the rows can no longer be read by id.
            // onSuccess uses these rows, not its entityIds argument.
            private Collection<DS> datasourceEntities;

            @Override
            public void beforeDelete(ThrowableSupplier<Collection<DS>> entitiesSupplier) throws Exception {
                datasourceEntities = entitiesSupplier.get();
            }

            @Override
            public void onSuccess(Set<Long> entityIds) {
                // Each destroy call goes through CodeBlockExecutor.executeSilently, once per name
                // captured in beforeDelete.
                datasourceEntities.forEach(datasourceEntity -> CodeBlockExecutor.executeSilently(() -> DataSourceManager.destroyDataSource(datasourceEntity.getDsName(), true)));
            }
        };
    }

    /**
     * Flattens a datasource and its adapter into one Properties set, always marked active, and
     * registers it. Properties rejects null values, so url, username, password, driver name,
     * adapter class, SQL generator and DSName must be non-null, and so must the adapter entity
     * itself.
     */
    private static void addDatasource(DatasourceEntity datasourceEntity) throws Exception {
        Properties dbProps = new Properties();
        DBAdapterEntity adapterEntity = datasourceEntity.getAdapterEntity();
        dbProps.setProperty("url", adapterEntity.getUrl());
        dbProps.setProperty("username", adapterEntity.getUsername());
        dbProps.setProperty("password", adapterEntity.getPassword());
        dbProps.setProperty("drivername", adapterEntity.getDriverName());
        // String.valueOf on a null Object would give the text "null", so unset pool bounds are
        // left out rather than stored.
        Object minConCount = adapterEntity.getMinConCount();
        if (minConCount != null) {
            dbProps.setProperty("minsize", String.valueOf(minConCount));
        }
        Object maxConCount = adapterEntity.getMaxConCount();
        if (maxConCount != null) {
            dbProps.setProperty("maxsize", String.valueOf(maxConCount));
        }
        // Properties rejects null values; the transaction level is optional
        if (adapterEntity.getTransactionLevel() != null) {
            dbProps.setProperty("transaction_isolation", adapterEntity.getTransactionLevel());
        }
        dbProps.setProperty("dbadapter", datasourceEntity.getAdapterClass());
        dbProps.setProperty("sqlgenerator", adapterEntity.getSqlGenerator());
        dbProps.setProperty("DSName", datasourceEntity.getDsName());
        dbProps.setProperty("isactive", String.valueOf(Boolean.TRUE));
        DataSourceManager.addDataSource(dbProps);
    }
}
