/*
 * Provides the single shared entity manager for FileManifest rows. It is built with a persistence
 * config that turns the FILE_CONTENT column from a database stream into a byte array when rows are
 * loaded. Callers reach it through INSTANCE() and then getEntityManager(), as
 * FileReplicationWarningService and NonCriticalFileReplicator do, and the service holds no other
 * state. getCurrentTimeFromDB supplies a timestamp from the local clock.
 */
package com.zoho.onprem.fw.pc.common.filesync.pclocaldfs;

import com.zoho.onprem.fw.entity.ConversionStrategy;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerConfig;
import com.zoho.onprem.fw.entity.ValueTransformContext;
import com.zoho.onprem.fw.entity.config.PersistenceConfig;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.io.ByteArrayInputStream;

import javax.annotation.Nonnull;

public class FileManifestService {
    public static final FileManifestService INSTANCE =
        new FileManifestService();
    
    private final EntityManager<Long, FileManifest> entityManager;

    private FileManifestService() {
        // Of the values passed to transformValue, only one read into the entity
        // (DATABASE_TO_ENTITY) from a column named FILE_CONTENT in any letter case, and held as a
        // ByteArrayInputStream, is converted; everything else, including values being written, is
        // returned unchanged.
        PersistenceConfig persistenceConfig = new PersistenceConfig() {
            @Override
            public Object transformValue(@Nonnull ValueTransformContext valueTransformContext) {
                Object value = valueTransformContext.getColumnValue();
                // File content is read from the database as a stream; turn it into a byte array
                if (valueTransformContext.getConversionStrategy() == ConversionStrategy.DATABASE_TO_ENTITY
                        && valueTransformContext.getColumnName().equalsIgnoreCase("FILE_CONTENT")
                        && value instanceof ByteArrayInputStream) {
                    return CodeBlockExecutor.getWithUncheckedException(() -> {
                        // The try-with-resources closes the stream once all its bytes are read;
                        // readAllBytes and close both declare IOException, which is why the block
                        // runs inside CodeBlockExecutor.getWithUncheckedException.
                        try (ByteArrayInputStream bais = (ByteArrayInputStream) value) {
                            return bais.readAllBytes();
                        }
                    });
                }
                return value;
            }
        };
        EntityManagerConfig<Long, FileManifest> entityManagerConfig = EntityManagerConfig.<Long, FileManifest>builder()
                .entityClass(FileManifest.class)
                .persistenceConfig(persistenceConfig)
                .build();
        // The manager is created once, here, so every caller of getEntityManager shares this same
        // instance.
        this.entityManager = PCEntityManagerFactory.createNonCacheableEntityManager(entityManagerConfig);
    }

    public Long getCurrentTimeFromDB() {
        // For PC, we can simply return the current system time in milliseconds
        return System.currentTimeMillis();
    }

    public EntityManager<Long, FileManifest> getEntityManager() {
        return entityManager;
    }

    public static FileManifestService INSTANCE() {
        return INSTANCE;
    }
}
