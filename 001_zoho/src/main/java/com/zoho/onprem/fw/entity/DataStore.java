package com.zoho.onprem.fw.entity;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;
import com.zoho.onprem.fw.entity.bulk.BulkReadOptions;
import com.zoho.onprem.fw.entity.bulk.EntityBatchProcessor;
import com.zoho.onprem.fw.entity.handler.BulkDeleteHandler;
import com.zoho.onprem.fw.entity.handler.BulkSaveHandler;
import com.zoho.onprem.fw.entity.handler.BulkUpdateHandler;
import com.zoho.onprem.fw.entity.handler.BulkUpsertHandler;
import com.zoho.onprem.fw.entity.handler.DeleteHandler;
import com.zoho.onprem.fw.entity.handler.SaveHandler;
import com.zoho.onprem.fw.entity.handler.UpdateHandler;
import com.zoho.onprem.fw.entity.handler.UpsertHandler;
import com.zoho.onprem.fw.entity.query.EntityRetriever;
import com.zoho.onprem.fw.entity.query.ModelQuery;
import com.zoho.onprem.fw.functions.ThrowableConsumer;
import com.zoho.onprem.fw.functions.ThrowableFunction;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * External data store is a key entry point to access & storing entities. All the services to manage entities can be invoked using this
 */
@SuppressWarnings("unchecked")
public class DataStore {

    /**
     * insert an entity.
     *
     * @param entity entity that needed be saved
     * @param <ID>  type of the entity identifier
     * @param <E>    entity type
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> void save(@Nonnull E entity) throws Exception {
        // The manager is chosen from the entity's runtime class, so single-entity writes need no
        // class argument.
        Class<E> entityClass = findEntityClass(entity);
        ScopedEntityManagerInvoker.invokeWithEntityManager(entityClass, entityManger -> entityManger.save(entity));
    }

    /**
     * Insert an entity.
     *
     * @param entity entity that needed be saved
     * @param saveHandler Handler which needed be invoked before the save operation
     * @param <ID>  type of the entity identifier
     * @param <E>    entity type
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> void save(@Nonnull E entity,@Nonnull SaveHandler<ID,E> saveHandler) throws Exception {
        Class<E> entityClass = findEntityClass(entity);
        ScopedEntityManagerInvoker.invokeWithEntityManager(entityClass, entityManger -> entityManger.save(entity,saveHandler));
    }

    /**
     * Insert list of entities.
     *
     * @param entities entities collection that needed be saved
     * @param <ID>  type of the entity identifier
     * @param <E>    entity type
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> void saveAll(@Nonnull Collection<E> entities) throws Exception {
        // The class is taken from the first element, so an empty collection fails here with
        // IllegalArgumentException.
        Class<E> entityClass = findEntityClass(entities);
        ScopedEntityManagerInvoker.invokeWithEntityManager(entityClass, entityManger -> entityManger.saveAll(entities));
    }

    /**
     * Insert list of entities.
     *
     * @param entities entities collection that needed be saved
     * @param bulkSaveHandler Handler which needed be invoked before the save operation
     * @param <ID>  type of the entity identifier
     * @param <E>    entity type
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> void saveAll(@Nonnull Collection<E> entities,@Nonnull BulkSaveHandler<ID,E> bulkSaveHandler) throws Exception {
        Class<E> entityClass = findEntityClass(entities);
        ScopedEntityManagerInvoker.invokeWithEntityManager(entityClass, entityManger -> entityManger.saveAll(entities,bulkSaveHandler));
    }

    /**
     * Update an entity.
     *
     * @param entity entity that needed be updated
     * @param <ID>  type of the entity identifier
     * @param <E>    entity type
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> void update(@Nonnull E entity) throws Exception {
        Class<E> entityClass = findEntityClass(entity);
        ScopedEntityManagerInvoker.invokeWithEntityManager(entityClass, entityManger -> entityManger.update(entity));

    }

    /**
     * Update an entity.
     *
     * @param entity entity that needed be updated
     * @param updateHandler Handler which needed be invoked before the update operation
     * @param <ID>  type of the entity identifier
     * @param <E>    entity type
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> void update(@Nonnull E entity, @Nonnull UpdateHandler<ID> updateHandler) throws Exception {
        Class<E> entityClass = findEntityClass(entity);
        ScopedEntityManagerInvoker.invokeWithEntityManager(entityClass, entityManger -> entityManger.update(entity, updateHandler));
    }

    /**
     * Update list of entities.
     *
     * @param entities entities collection that needed be updated
     * @param <ID>  type of the entity identifier
     * @param <E>    entity type
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> void updateAll(@Nonnull Collection<E> entities) throws Exception {
        Class<E> entityClass = findEntityClass(entities);
        ScopedEntityManagerInvoker.invokeWithEntityManager(entityClass, entityManger -> entityManger.updateAll(entities));
    }

    /**
     * Update list of entities.
     *
     * @param entities entities collection that needed be updated
     * @param updateHandler Handler which needed be invoked before the update operation
     * @param <ID>  type of the entity identifier
     * @param <E>    entity type
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> void updateAll(@Nonnull Collection<E> entities,  @Nonnull BulkUpdateHandler<ID> updateHandler) throws Exception {
        Class<E> entityClass = findEntityClass(entities);
        ScopedEntityManagerInvoker.invokeWithEntityManager(entityClass, entityManger -> entityManger.updateAll(entities, updateHandler));
    }

    /**
     * Upsert an entity.
     *
     * @param entity entity that needed be updated
     * @param <ID>  type of the entity identifier
     * @param <E>    entity type
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> void upsert(@Nonnull E entity) throws Exception {
        Class<E> entityClass = findEntityClass(entity);
        ScopedEntityManagerInvoker.invokeWithEntityManager(entityClass, entityManger -> entityManger.upsert(entity));
    }

    /**
     * Upsert an entity.
     *
     * @param entity entity that needed be updated
     * @param upsertHandler Handler which needed be invoked before the upsert operation
     * @param <ID>  type of the entity identifier
     * @param <E>    entity type
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> void upsert(@Nonnull E entity, @Nonnull UpsertHandler<ID,E> upsertHandler) throws Exception {
        Class<E> entityClass = findEntityClass(entity);
        ScopedEntityManagerInvoker.invokeWithEntityManager(entityClass, entityManger -> entityManger.upsert(entity, upsertHandler));
    }

    /**
     * Upsert list of entities.
     *
     * @param entities entities collection that needed be updated
     * @param <ID>  type of the entity identifier
     * @param <E>    entity type
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> void upsertAll(@Nonnull Collection<E> entities) throws Exception {
        Class<E> entityClass = findEntityClass(entities);
        ScopedEntityManagerInvoker.invokeWithEntityManager(entityClass, entityManger -> entityManger.upsertAll(entities));
    }

    /**
     * Upsert list of entities.
     *
     * @param entities entities collection that needed be updated
     * @param bulkUpsertHandler Handler which needed be invoked before the upsert operation
     * @param <ID>  type of the entity identifier
     * @param <E>    entity type
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> void upsertAll(@Nonnull Collection<E> entities,  @Nonnull BulkUpsertHandler<ID,E> bulkUpsertHandler) throws Exception {
        Class<E> entityClass = findEntityClass(entities);
        ScopedEntityManagerInvoker.invokeWithEntityManager(entityClass, entityManger -> entityManger.upsertAll(entities, bulkUpsertHandler));
    }

    /**
     * to delete an entity.
     *
     * @param entityClass target entity class
     * @param id  identifier of the entity which needed be deleted
     * @param <ID>  type of the entity identifier
     * @param <E>    entity type
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> void delete(@Nonnull Class<E> entityClass, @Nonnull ID id) throws Exception {
        // Only an id is given, so the class has to be passed explicitly. Deletes by id never go
        // through findEntityClass.
        ScopedEntityManagerInvoker.invokeWithEntityManager(entityClass, entityManger -> entityManger.delete(id));
    }

    /**
     * to delete an entity.
     *
     * @param entityClass target entity class
     * @param id  identifier of the entity which needed be deleted
     * @param deleteHandler Handler which needed to be invoked before the delete operation
     * @param <ID>  type of the entity identifier
     * @param <E>    entity type
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> void delete(@Nonnull Class<E> entityClass, @Nonnull ID id, @Nonnull DeleteHandler<ID> deleteHandler) throws Exception {
        ScopedEntityManagerInvoker.invokeWithEntityManager(entityClass, entityManger -> entityManger.delete(id,deleteHandler));
    }


    /**
     * to delete the entities.
     *
     * @param entityClass target entity class
     * @param ids  identifiers of the entity which needed be deleted
     * @param <ID>  type of the entity identifier
     * @param <E>    entity type
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> void deleteAll(@Nonnull Class<E> entityClass, @Nonnull Set<ID> ids) throws Exception {
        // The ids set is passed straight to the manager. This class does no emptiness check on it,
        // unlike the collection-based writes.
        ScopedEntityManagerInvoker.invokeWithEntityManager(entityClass, entityManger -> entityManger.deleteAll(ids));
    }

    /**
     * to delete the entities.
     *
     * @param entityClass target entity class
     * @param ids  identifiers of the entity which needed be deleted
     * @param deleteHandler Handler which needed to be invoked before the delete operation
     * @param <ID>  type of the entity identifier
     * @param <E>    entity type
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> void deleteAll(@Nonnull Class<E> entityClass, @Nonnull Set<ID> ids,@Nonnull BulkDeleteHandler<ID> deleteHandler) throws Exception {
        ScopedEntityManagerInvoker.invokeWithEntityManager(entityClass, entityManger -> entityManger.deleteAll(ids,deleteHandler));
    }

    /**
     * get the entity based on given identifier
     *
     * @param entityClass target entity class
     * @param id identifier representing the entity
     * @param <ID>  type of the entity identifier
     * @param <E>    proposed entity class
     * @return target entity object
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> @Nonnull Optional<E> findById(@Nonnull Class<E> entityClass, @Nonnull ID id) throws Exception {
        // Absence is reported as an empty Optional; findOrThrowById is the variant that treats
        // absence as an error.
        return ScopedEntityManagerInvoker.invokeWithEntityManagerAndGet(entityClass, entityManager -> entityManager.get(id));
    }

    /**
     * get the entity based on given identifier. throws an error if entity not
     * found
     *
     * @param entityClass target entity class
     * @param id identifier representing the entity
     * @param <ID>  type of the entity identifier
     * @param <E>    proposed entity class
     * @return target entity object
     * @throws Exception If entity not found or any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> @Nonnull E findOrThrowById(@Nonnull Class<E> entityClass, @Nonnull ID id) throws Exception {
        return ScopedEntityManagerInvoker.invokeWithEntityManagerAndGet(entityClass, entityManager -> entityManager.getOrThrow(id));
    }

    /**
     * get the entity list based on given identifiers
     *
     * @param entityClass target entity class
     * @param ids identifiers representing the entity
     * @param <ID>  type of the entity identifier
     * @param <E>    proposed entity class
     * @return List of entity
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> @Nonnull List<E> findAllByIds(@Nonnull Class<E> entityClass, @Nonnull Set<ID> ids) throws Exception {
        // An empty ids set is forwarded as is. The explicit class means no first element is
        // needed.
        return ScopedEntityManagerInvoker.invokeWithEntityManagerAndGet(entityClass, entityManager -> entityManager.getAll(ids));
    }


    /**
     * get the entity based on given criteria
     *
     * @param entityClass target entity class
     * @param criteria query conditions
     * @param <ID>  type of the entity identifier
     * @param <E>    proposed entity class
     * @return target entity object
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> @Nonnull Optional<E> findByCriteria(@Nonnull Class<E> entityClass, @Nonnull Criteria criteria) throws Exception {
        // Whether several matches are an error or one is picked is left to getByCriteria; this
        // method only forwards the criteria.
        return ScopedEntityManagerInvoker.invokeWithEntityManagerAndGet(
                entityClass, entityManager -> entityManager.getByCriteria(criteria));
    }

    /**
     * get the entity based on given criteria. throws error if entity not found
     *
     * @param entityClass target entity class
     * @param criteria query conditions
     * @param <ID>  type of the entity identifier
     * @param <E>    proposed entity class
     * @return target entity object
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> @Nonnull E findOrThrowByCriteria(@Nonnull Class<E> entityClass, @Nonnull Criteria criteria) throws Exception {
        return ScopedEntityManagerInvoker.invokeWithEntityManagerAndGet(
                entityClass, entityManager -> entityManager.getOrThrowByCriteria(criteria));
    }


    /**
     * Get the entity list based on given the criteria.
     *
     * @param entityClass target entity class
     * @param criteria query builder object
     * @param <ID>  type of the entity identifier
     * @param <E>    proposed entity class
     * @return target entity list
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> @Nonnull List<E> findAllByCriteria(@Nonnull Class<E> entityClass, @Nonnull Criteria criteria) throws Exception {
        return ScopedEntityManagerInvoker.invokeWithEntityManagerAndGet(
                entityClass, entityManager -> entityManager.getAllByCriteria(criteria));
    }

    /**
     * Gets the entities from the entity table of the given limit.
     * @param entityClass target entity class
     * @param limit Number of records to be fetched
     * @param <ID>  type of the entity identifier
     * @param <E>    proposed entity class
     * @return List of entities.
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> @Nonnull List<E> findAll(@Nonnull Class<E> entityClass, int limit) throws Exception {
        // The limit is forwarded without validation, so zero or negative values reach the manager
        // unchanged.
        return ScopedEntityManagerInvoker.invokeWithEntityManagerAndGet(
                entityClass, entityManager -> entityManager.getAll(limit));
    }

    /**
     * Gets the entities from the entity table of given limit starting from given offset.
     *
     * @param entityClass target entity class
     * @param offset Offset value from which the records to be fetched
     * @param limit Number of records to be fetched
     * @param <ID>  type of the entity identifier
     * @param <E>    proposed entity class
     * @return List of entities.
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> @Nonnull List<E> findAll(@Nonnull Class<E> entityClass, int offset, int limit) throws Exception {
        // offset and limit are forwarded unchanged; no range check is done in this class.
        return ScopedEntityManagerInvoker.invokeWithEntityManagerAndGet(entityClass, entityManager -> entityManager.getAll(offset, limit));
    }


    /**
     * Gets the entities from the entity table of the given limit in stream
     *
     * @param entityClass target entity class
     * @param limit Number of records to be fetched
     * @param <ID>  type of the entity identifier
     * @param <E>    proposed entity class
     * @return Stream of entities.
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> Stream<E> stream(@Nonnull Class<E> entityClass, int limit) throws Exception {
        // The stream is built inside the scoped call and handed to the caller, so it is consumed
        // after invokeWithEntityManager has returned.
        return ScopedEntityManagerInvoker.invokeWithEntityManagerAndGet(
                entityClass, entityManager -> entityManager.stream(limit));
    }


    /**
     * Gets the entities from the entity table of given limit starting from given offset in stream
     *
     * @param entityClass target entity class
     * @param offset Offset value from which the records to be fetched
     * @param limit Number of records to be fetched
     * @param <ID>  type of the entity identifier
     * @param <E>    proposed entity class
     * @return Stream of entities.
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> Stream<E> stream(@Nonnull Class<E> entityClass, int offset, int limit) throws Exception {
        // Same as the limit-only variant; offset and limit are forwarded without range checks.
        return ScopedEntityManagerInvoker.invokeWithEntityManagerAndGet(
                entityClass, entityManager -> entityManager.stream(offset, limit));
    }

    /**
     * Get the entity stream of the given criteria.
     *
     * @param entityClass target entity class
     * @param criteria criteria
     * @param <ID>  type of the entity identifier
     * @param <E>    proposed entity class
     * @return stream entities
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> Stream<E> streamByCriteria(@Nonnull Class<E> entityClass, @Nonnull Criteria criteria) throws Exception {
        // Same scoping as the other stream methods: the stream outlives the
        // invokeWithEntityManager call that produced it.
        return ScopedEntityManagerInvoker.invokeWithEntityManagerAndGet(entityClass,entityManger -> entityManger.streamByCriteria(criteria));

    }

    /**
     * Build select sql by the given consumer and return the results
     *
     * @param entityClass target entity class
     * @param consumer select query consumer
     * @param <ID>  type of the entity identifier
     * @param <E>    proposed entity class
     * @return DataObject result
     * @throws Exception any exception occurred while execution
     */
    @Nonnull
    public static <ID,E extends Entity<ID>> DataObject customSelect(@Nonnull Class<E> entityClass,@Nonnull ThrowableConsumer<SelectQuery> consumer) throws Exception {
        // The consumer is handed to the manager unrun; it fills in the SelectQuery when the
        // manager calls it.
        return ScopedEntityManagerInvoker.invokeWithEntityManagerAndGet(
                entityClass, entityManager -> entityManager.customSelect(consumer));
    }

    /**
     * Build select sql by the given queryConsumer and invoke the custom select's resultSet consumer with relevant results
     *
     * @param entityClass target entity class
     * @param queryConsumer select query consumer
     * @param resultSetConsumer consumer to consume the results
     * @param <ID>  type of the entity identifier
     * @param <E>    proposed entity class
     * @throws Exception any exception occurred while execution
     */
    public static <ID,E extends Entity<ID>> void performCustomSelect(@Nonnull Class<E> entityClass,@Nonnull ThrowableConsumer<SelectQuery> queryConsumer, @Nonnull ThrowableConsumer<DataSet> resultSetConsumer) throws Exception {
        // Nothing is returned, so results reach the caller only through resultSetConsumer.
        ScopedEntityManagerInvoker.invokeWithEntityManager(entityClass,entityManager -> entityManager.executeCustomSelect(queryConsumer, resultSetConsumer));
    }

    /**
     * Build update query object by the given consumer and execute
     *
     * @param entityClass target entity class
     * @param consumer update query consumer
     * @param <ID>  type of the entity identifier
     * @param <E>    proposed entity class
     * @return number of affected rows
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> int updateByQuery(@Nonnull Class<E> entityClass, @Nonnull ThrowableConsumer<UpdateQuery> consumer) throws Exception {
        // The affected-row count is returned exactly as the manager reports it.
        return ScopedEntityManagerInvoker.invokeWithEntityManagerAndGet(entityClass,entityManger -> entityManger.updateByQuery(consumer));
    }

    /**
     * Build update query object by the given consumer and execute and invoke the update handler with the affected ids
     *
     * @param entityClass target entity class
     * @param consumer update query consumer
     * @param updateHandler affected ids consumer
     * @param <ID>  type of the entity identifier
     * @param <E>    proposed entity class
     * @return number of affected rows
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> int updateByQuery(@Nonnull Class<E> entityClass, @Nonnull ThrowableConsumer<UpdateQuery> consumer, @Nonnull BulkUpdateHandler<ID> updateHandler) throws Exception {
        // The handler goes to the manager together with the query consumer; when it runs relative
        // to the update is decided there.
        return ScopedEntityManagerInvoker.invokeWithEntityManagerAndGet(entityClass,entityManger -> entityManger.updateByQuery(consumer,updateHandler));
    }

    /**
     * Build delete query object by the given consumer and execute
     *
     * @param entityClass target entity class
     * @param consumer delete query consumer
     * @param <ID>  type of the entity identifier
     * @param <E>    proposed entity class
     * @return number of affected rows
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> int deleteByQuery(@Nonnull Class<E> entityClass, @Nonnull ThrowableConsumer<DeleteQuery> consumer) throws Exception {
        return ScopedEntityManagerInvoker.invokeWithEntityManagerAndGet(entityClass,entityManger -> entityManger.deleteByQuery(consumer));
    }

    /**
     * Build delete query object by the given consumer and execute and invoke the delete handler with the affected ids
     *
     * @param entityClass target entity class
     * @param consumer delete query consumer
     * @param deleteHandler affected ids consumer
     * @param <ID>  type of the entity identifier
     * @param <E>    proposed entity class
     * @return number of affected rows
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> int deleteByQuery(@Nonnull Class<E> entityClass, @Nonnull ThrowableConsumer<DeleteQuery> consumer, @Nonnull BulkDeleteHandler<ID> deleteHandler) throws Exception {
        // The handler goes to the manager together with the query consumer; when it runs relative
        // to the delete is decided there.
        return ScopedEntityManagerInvoker.invokeWithEntityManagerAndGet(entityClass,entityManger -> entityManger.deleteByQuery(consumer,deleteHandler));
    }

    /**
     * to be known, whether the entity present by given criteria
     *
     * @param entityClass target entity class
     * @param supplier criteria for checking the availability of
     *          entity
     * @param <ID>  type of the entity identifier
     * @param <E>    proposed entity class
     * @return if present returns true else false
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> boolean isExists(@Nonnull Class<E> entityClass, @Nonnull Supplier<Criteria> supplier) throws Exception {
        // The supplier is passed on unevaluated, so building the Criteria is deferred to the
        // manager.
        return ScopedEntityManagerInvoker.invokeWithEntityManagerAndGet(entityClass, entityManager -> entityManager.isExists(supplier));
    }

    /**
     * To get the number of records of the entity.
     * @param entityClass target entity class
     * @param <ID>  type of the entity identifier
     * @param <E>    proposed entity class
     * @return Number of records.
     * @throws Exception any exception occurred while execution
     */
    public static <ID, E extends Entity<ID>> int getCount(@Nonnull Class<E> entityClass) throws Exception {
        // The count is returned as an int exactly as the manager reports it.
        return ScopedEntityManagerInvoker.invokeWithEntityManagerAndGet(entityClass,entityManger -> entityManger.getCount());
    }

    /**
     * No manager is opened here. The retriever only captures entityClass, and each stream or
     * readBatch call makes its own invokeWithEntityManager call when it runs, so one ModelQuery
     * can be run more than once.
     */
    public static <ID, E extends Entity<ID>> ModelQuery<ID, E> modelQuery( @Nonnull  Class<E> entityClass) throws Exception{
        EntityRetriever<ID, E> entityRetriever = new EntityRetriever<ID, E>() {
            @Override
            public @Nonnull Stream<E> stream(@Nonnull EntityQueryOptions entityQueryOptions) throws Exception {
                // Options are resolved by the manager inside the scoped call; the resulting stream
                // is handed back after that call has returned.
                return ScopedEntityManagerInvoker.invokeWithEntityManagerAndGet(entityClass,entityManger -> entityManger.streamByQueryOptions(entityQueryOptions));
            }
            @Override
            public void readBatch(@Nonnull BulkReadOptions bulkReadOptions, @Nonnull ThrowableConsumer<E> consumer) throws Exception{
                // bulkRead is started inside the scoped call with the same entity class as the
                // stream path; the consumer is passed along as given.
                ScopedEntityManagerInvoker.invokeWithEntityManager(entityClass,entityManger -> entityManger.getBatchProcessor().bulkRead(bulkReadOptions,consumer));
            }
        };
        return ModelQuery.createInstance(entityRetriever);
    }

    public static <ID,E extends Entity<ID>> EntityBatchProcessor<ID,E> getBatchProcessor(@Nonnull  Class<E> entityClass) throws Exception {
        // The processor is obtained inside the scoped call and returned past it, so every later
        // use happens after invokeWithEntityManager has returned.
        return ScopedEntityManagerInvoker.invokeWithEntityManagerAndGet(entityClass,entityManger -> entityManger.getBatchProcessor());
    }



    /**
     * The entity class for every collection-based write comes from the first element only. Every
     * element is therefore handed to the manager of that element's runtime class, and elements of
     * another runtime class are not checked here.
     */
    private static <ID,E extends Entity<ID>> Class<E> findEntityClass(@Nonnull Collection<E> entitiesCollection) {
        // An empty collection has no element to read the class from. saveAll, updateAll and
        // upsertAll with an empty collection fail with IllegalArgumentException before any manager
        // is invoked.
        if(entitiesCollection.isEmpty()){
            throw new IllegalArgumentException("Entities collection cannot be empty");
        }
        E entity = entitiesCollection.iterator().next();
        return findEntityClass(entity);
    }

    /**
     * Uses the runtime class rather than the declared type, so an instance of a subclass selects
     * the manager for that subclass.
     */
    private static <ID,E extends Entity<ID>> Class<E> findEntityClass(@Nonnull E entityObject){
        // getClass yields a wildcard class type, so narrowing it to Class<E> is an unchecked cast;
        // the class-level SuppressWarnings covers it.
        return (Class<E>) entityObject.getClass();
    }

    /**
     * Unlike the other methods here, this returns the manager itself instead of running a call
     * through ScopedEntityManagerInvoker. The caller therefore uses it outside that invocation.
     */
    public static <ID,E extends Entity<ID>>
    ROEntityManager<ID, E> getROEntityManager(@Nonnull Class<E> entityClass){
        return EntityManagerProvider.getROManager(entityClass);
    }
    /**
     * Same as getROEntityManager but obtained from getRWManager; it is not wrapped in
     * ScopedEntityManagerInvoker either.
     */
    public static <ID,E extends Entity<ID>>
    EntityManager<ID, E> getEntityManager(@Nonnull Class<E> entityClass){
        return EntityManagerProvider.getRWManager(entityClass);
    }
    /**
     * All members are static, so no instance is ever needed.
     */
    private DataStore(){}

}
