/*
 * Holds the one entity manager for server records, backed by a centralised persistable cache named
 * SERVER_ENTITY_CACHE, and wires validation, exception translation and add, update and delete
 * handlers into it. Each handler turns a successful write into ServerEventMessage notifications
 * sent through eventManager. The event manager is created separately by createEventManager, so
 * that call must come before any write whose onSuccess publishes events, or eventManager is still
 * null. Callers reach everything through getINSTANCE, getServerManager and getEventManager.
 */
package com.zoho.onprem.fw.pc.core.components.server;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerConfig;
import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.entity.handler.EntityDeletionHandler;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.pc.core.cache.PCCache;
import com.zoho.onprem.fw.pc.core.cache.PCCacheFactory;
import com.zoho.onprem.fw.pc.core.components.general.event.EventManagerProvider;
import com.zoho.onprem.fw.pc.core.components.server.event.DefaultServerEventManagerProvider;
import com.zoho.onprem.fw.pc.core.components.server.event.ServerEvent;
import com.zoho.onprem.fw.pc.core.components.server.event.ServerEventListener;
import com.zoho.onprem.fw.pc.core.components.server.event.ServerEventMessage;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;
import com.zoho.onprem.fw.pc.core.entity.cache.CacheAdapterFactory;
import com.zoho.onprem.fw.pc.core.event.PCEventManager;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Provider class for Server Entity and its  PC APIs.
 */
public class PCServerAPI {
    /**
     * Built eagerly when the class loads, so the cache and entity manager exist before any caller
     * asks for them. The constructor is private, so this is the only instance.
     */
    private static final PCServerAPI INSTANCE = new PCServerAPI();

    private final EntityManager<Long, ServerEntity> serverManager;

    /**
     * Not final. It stays null until createEventManager runs, and the handlers below read it in
     * each success callback.
     */
    private PCEventManager<ServerEventMessage, ServerEventListener> eventManager;

    private PCServerAPI() {
        PCCache<Long, ServerEntity> pcCache = PCCacheFactory.getOrCreateCentralisedPersistableCache("SERVER_ENTITY_CACHE", Long.class, ServerEntity.class);
        CacheAdapter<Long, ServerEntity> cacheAdapter = CacheAdapterFactory.createCacheAdapter(pcCache);
        // Handlers are passed as supplier method references rather than instances. Each getter
        // call builds a new anonymous handler, and the update and deletion handlers keep state in
        // their own fields between the before callback and onSuccess.
        EntityManagerConfig<Long, ServerEntity> managerConfig = EntityManagerConfig.<Long, ServerEntity>builder()
                .entityClass(ServerEntity.class)
                .entityValidatorSupplier(ServerConfigValidator::INSTANCE)
                .exceptionHandlerSupplier(ServerExceptionHandler::INSTANCE)
                .entityAdditionHandlerSupplier(this::getAdditionHandler)
                .entityUpdateHandlerSupplier(this::getUpdateHandler)
                .entityDeletionHandlerSupplier(this::getDeletionHandler)
                .build();
        serverManager = PCEntityManagerFactory.createCacheableEntityManager(cacheAdapter, managerConfig);
    }

    void createEventManager() {
        EventManagerProvider<ServerEventMessage, ServerEventListener> eventManagerProvider = new DefaultServerEventManagerProvider();
        // Looks up the class configured under server.event.manager.provider.class, with
        // DefaultServerEventManagerProvider passed in as the fallback, and keeps the event manager
        // it creates. Calling this again replaces the earlier manager.
        this.eventManager = PCUtil.getConfig().getInstance("server.event.manager.provider.class", eventManagerProvider)
                .createEventManager();
    }

    private EntityUpdateHandler<Long, ServerEntity> getUpdateHandler() {
        return new EntityUpdateHandler.DefaultHandler<Long, ServerEntity>(){
            // Holds one message per updated entity from beforeUpdate, so onSuccess can publish
            // them after the write. If the write fails, nothing is published.
            private final List<ServerEventMessage> eventMessageList = new ArrayList<>();

            @Override
            public void beforeUpdate(ThrowableSupplier<Collection<ServerEntity>> entitiesSupplier) throws Exception {
                Collection<ServerEntity> updatedEntities = entitiesSupplier.get();
                Map<Long, ServerEntity> oldEntities = new HashMap<>();
                // Loads the stored versions of all updated ids in a single getAll call before the
                // write, so old and new values can still be compared. The results are keyed by id.
                getServerManager().getAll(updatedEntities.stream()
                        .map(ServerEntity::getId)
                        .collect(Collectors.toSet()))
                        .forEach(oldEntity -> oldEntities.put(oldEntity.getId(), oldEntity));

                updatedEntities.forEach(updatedEntity -> {
                    ServerEntity oldEntity = oldEntities.get(updatedEntity.getId());
                    // The flags compare old and new values with equals. For example, if only the
                    // name differs, isServerNameUpdated is true and isIPUpdated is false. The old
                    // entity is passed along so listeners can see the previous values.
                    ServerEventMessage eventMessage = ServerEventMessage.builder()
                            .isServerNameUpdated(!oldEntity.getServerName().equals(updatedEntity.getServerName()))
                            .isIPUpdated(!oldEntity.getIp().equals(updatedEntity.getIp()))
                            .oldServerEntity(oldEntity)
                            .eventType(ServerEvent.UPDATE)
                            .serverEntity(updatedEntity)
                            .build();
                    eventMessageList.add(eventMessage);
                });
            }

            @Override
            public void onSuccess(Set<Long> updatedIds) {
                // Publishes the messages built before the write, in the order the entities were
                // supplied.
                eventMessageList.forEach(eventManager::notifyListeners);
            }

            @Override
            public void onFail(Exception exception) throws Exception {
                // Rethrows so that the manager's caller sees the failure. The addition and
                // deletion handlers do the same.
                throw exception;
            }
        };
    }

    private EntityAdditionHandler<Long, ServerEntity> getAdditionHandler() {
        return new EntityAdditionHandler.DefaultHandler<Long, ServerEntity>() {
            @Override
            public void onSuccess(Set<Long> ids) {
                // Re-reads the added rows by the ids the manager reports and publishes one ADD
                // event for each stored entity. The cast lets the lambda throw checked exceptions
                // inside executeSilently.
                CodeBlockExecutor.executeSilently((ThrowableBlockExecutor) () -> {
                    Collection<ServerEntity> entities = getServerManager().getAll(ids);
                    entities.forEach(addedEntity -> {
                        publishEvent(ServerEvent.ADD, addedEntity);
                    });
                });
            }

            @Override
            public void onFail(Exception exception) throws Exception {
                throw exception;
            }
        };
    }

    private EntityDeletionHandler<Long, ServerEntity> getDeletionHandler() {
        return new EntityDeletionHandler.DefaultHandler<Long, ServerEntity>() {
            // Snapshot of the entities taken before the delete, since they can no longer be read
            // back by id after the rows are gone.
            private Collection<ServerEntity> deletedEntities;

            @Override
            public void beforeDelete(ThrowableSupplier<Collection<ServerEntity>> entitiesSupplier) throws Exception {
                deletedEntities = entitiesSupplier.get();
            }

            @Override
            public void onSuccess(Set<Long> ids) {
                deletedEntities.forEach(deletedEntity -> {
                    publishEvent(ServerEvent.DELETE, deletedEntity);
                });
            }

            @Override
            public void onFail(Exception exception) throws Exception {
                throw exception;
            }
        };
    }

    /**
     * Builds an ADD or DELETE message stamped with the current time in milliseconds. Update
     * messages are built separately and carry old and new comparison flags instead.
     */
    private void publishEvent(ServerEvent event, ServerEntity entity) {
        eventManager.notifyListeners(ServerEventMessage.builder()
                .eventType(event)
                .serverEntity(entity)
                .modifiedAt(System.currentTimeMillis())
                .build());
    }

    public EntityManager<Long, ServerEntity> getServerManager() {
        return serverManager;
    }

    public PCEventManager<ServerEventMessage, ServerEventListener> getEventManager() {
        return eventManager;
    }

    public static PCServerAPI getINSTANCE() {
        return INSTANCE;
    }
}
