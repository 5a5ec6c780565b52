/*
 * Registers datasource entities from a serialized file at server start, plugging into the
 * AbstractAutoRegisterNode flow. Registration is attempted only when the file named by
 * DataSourceRegisterContext exists under the server home. Entities go through a non-cacheable
 * entity manager without any conversion. A successful addition deletes the file, so the next start
 * skips registration. The class is a singleton reached through getINSTANCE.
 */
package com.zoho.onprem.fw.pc.core.components.admindb;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerConfig;
import com.zoho.onprem.fw.entity.EntityManagerFactory;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.pc.PCDistributionConstants;
import com.zoho.onprem.fw.pc.core.components.admindb.ds.DatasourceEntity;
import com.zoho.onprem.fw.pc.core.components.admindb.ds.EntityManagerConfigFactory;
import com.zoho.onprem.fw.pc.deployment.AbstractAutoRegisterNode;
import com.zoho.onprem.fw.pc.deployment.RegisterContext;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class DataSourceAutoRegister extends AbstractAutoRegisterNode<Long, DatasourceEntity> {
    private static final DataSourceAutoRegister INSTANCE = new DataSourceAutoRegister();

    @Override
    protected Boolean isNodeRegisterNeeded() {
        // Resolves the context's relative path against SERVER_HOME, giving
        // SERVER_HOME/datasource_DatasourceEntity_serialized.txt.
        File serializedFile = Paths.get(PCDistributionConstants.SERVER_HOME.toString(), this.getRegisterContext().getSerializedFileRelativePath()).toFile();
        return serializedFile.exists();
    }

    @Override
    protected EntityManager<Long, DatasourceEntity> getEntityManager() {
        // Use an AtomicReference to break potential circular dependency between EntityManagerConfig and EntityManager
        AtomicReference<EntityManager<Long, DatasourceEntity>> atomicReference = new AtomicReference<>();

        // Configure the entity manager for the DatasourceEntity type
        EntityManagerConfig<Long, DatasourceEntity> entityManagerConfig = EntityManagerConfigFactory.create(atomicReference::get, DatasourceEntity.class);
        // Create a non-cacheable entity manager using the configured entity manager config
        EntityManager<Long, DatasourceEntity> entityManager = EntityManagerFactory.INSTANCE()
            .createNonCacheableEntityManager(entityManagerConfig);
        // The reference is filled only after the manager is created, so the supplier given to the
        // config yields null if it is called during createNonCacheableEntityManager, and yields
        // the manager afterwards.
        atomicReference.set(entityManager);
        return entityManager;
    }

    @Override
    protected DatasourceEntity convertAndGetParsedEntity(DatasourceEntity entity) throws Exception {
        // Returns the parsed entity unchanged; no mapping step is applied.
        return entity;
    }

    @Override
    protected RegisterContext getRegisterContext() {
        return DataSourceRegisterContext.getINSTANCE();
    }

    @Override
    protected Class<DatasourceEntity> getNodeClass() {
        return DatasourceEntity.class;
    }

    @Override
    protected EntityAdditionHandler<Long, DatasourceEntity> getDefaultAdditionHandler() {
        // Only onSuccess acts. The before, after and failure callbacks are empty, so a failed
        // registration leaves the serialized file in place and isNodeRegisterNeeded stays true on
        // the next start.
        return new EntityAdditionHandler<>() {
            @Override
            public void beforeAdd(Collection<DatasourceEntity> collection) throws Exception {

            }

            @Override
            public void afterAdd(Set<Long> set) throws Exception {

            }

            @Override
            public void onSuccess(Set<Long> set) {
                // deleting the temp file in order not to register over and over in next server start
                CodeBlockExecutor.executeSilently((ThrowableSupplier<Boolean>) () -> Files.deleteIfExists(Paths.get(PCDistributionConstants.SERVER_HOME.toString(), getRegisterContext().getSerializedFileRelativePath())));
            }

            @Override
            public void onFail(Exception e) throws Exception {

            }
        };
    }

    /**
     * The private constructor keeps the instance returned by getINSTANCE the only one.
     */
    private DataSourceAutoRegister() {
    }

    public static DataSourceAutoRegister getINSTANCE() {
        return INSTANCE;
    }
}
