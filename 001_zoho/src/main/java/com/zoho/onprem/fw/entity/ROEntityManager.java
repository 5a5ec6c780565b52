package com.zoho.onprem.fw.entity;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.functions.ThrowableConsumer;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * Interface for Read-Only Entity Manager.
 *
 * @param <ID> the type of the Entity ID
 * @param <E>  the type of the Entity
 */
public interface ROEntityManager<ID, E extends Entity<ID>> {

    /**
     * Get an Entity using its unique ID.
     *
     * @param id the ID of the Entity
     * @return the Entity
     * @see #getOrThrow(Object)
     */
    @Nonnull
    default Optional<E> get(@Nonnull final ID id) throws Exception {
        // Wraps the ID in a one-element set, so Set.of rejects a null ID with a
        // NullPointerException. If getAll returns more than one Entity, only the first is kept.
        return getAll(Set.of(id))
                .stream().findFirst();
    }

    /**
     * Get an Entity using its unique ID. If the Entity is not available, throws an exception.
     *
     * @param id the ID of the Entity
     * @return the Entity
     * @throws Exception error code :{@link EntityErrorCodes#ENTITY_IS_NOT_PRESENT}
     * @see #get(Object)
     */
    @Nonnull
    default E getOrThrow(@Nonnull final ID id) throws Exception {
        // The ID goes into the error message. The criteria-based variants below cannot do this and
        // use a generic message.
        return get(id).orElseThrow(() -> EntityErrorCodes.ENTITY_IS_NOT_PRESENT.getError("Entity is not present for the given id. ID :: " + id));
    }

    /**
     * Get all the Entities for the given IDs.
     *
     * @param ids the IDs of the Entities
     * @return the Entities
     */
    @Nonnull
    List<E> getAll(@Nonnull final Set<ID> ids) throws Exception;

    /**
     * Get the first Entity that satisfies the provided search criteria.
     * <p>
     * <b>Note:</b> Use {@link #getByCriteria(Criteria)} instead of this method.
     *
     * @param supplier the function to provide search criteria
     * @return the first Entity that satisfies the provided search criteria
     * @see #getByCriteria(Criteria)
     */
    @Deprecated
    @Nonnull
    default Optional<E> get(@Nonnull final Supplier<Criteria> supplier) throws Exception {
        // The supplier is called once, right away, before any query runs.
        return getByCriteria(supplier.get());
    }

    /**
     * Get the first Entity that satisfies the given search criteria.
     *
     * @param criteria the search criteria
     * @return the first Entity that satisfies the given search criteria
     */
    @Nonnull
    default Optional<E> getByCriteria(@Nonnull final Criteria criteria) throws Exception {
        // maxResults(1) fetches at most one row. No sort column is set, so the query alone decides
        // which match comes first.
        var queryOptions = EntityQueryOptions.builder()
                .criteria(criteria)
                .maxResults(1)
                .build();
        return getAllByQueryOptions(queryOptions).stream()
                .findFirst();
    }

    /**
     * Get the first Entity that satisfies the provided search criteria. If the Entity is not available, throws an exception.
     * <p>
     * <b>Note:</b> Use {@link #getOrThrowByCriteria(Criteria)} instead of this method.
     *
     * @param supplier the function to provide search criteria
     * @return the first Entity that satisfies the provided search criteria
     * @throws Exception error code :{@link EntityErrorCodes#ENTITY_IS_NOT_PRESENT}
     * @see #getOrThrowByCriteria(Criteria)
     */
    @Deprecated
    @Nonnull
    default E getOrThrow(@Nonnull final Supplier<Criteria> supplier) throws Exception {
        return getOrThrowByCriteria(supplier.get());
    }

    /**
     * Get the first Entity that satisfies the given search criteria. If the Entity is not available, throws an exception.
     *
     * @param criteria the search criteria
     * @return the first Entity that satisfies the given search criteria
     * @throws Exception error code :{@link EntityErrorCodes#ENTITY_IS_NOT_PRESENT}
     */
    @Nonnull
    default E getOrThrowByCriteria(@Nonnull final Criteria criteria) throws Exception {
        // The error message carries no identifying detail, because only a Criteria is available
        // here.
        return getByCriteria(criteria).orElseThrow(() -> EntityErrorCodes.ENTITY_IS_NOT_PRESENT.getError("Entity is not present."));
    }

    /**
     * No criteria or limit is set, so every row the default query options allow is loaded into
     * memory.
     */
    @Deprecated
    @Nonnull
    default List<E> getAll() throws Exception {
        var queryOptions = EntityQueryOptions
                .builder()
                .build();
        return getAllByQueryOptions(queryOptions);
    }

    /**
     * Get limited number of Entities.
     *
     * @param limit the maximum number of entities to retrieve
     * @return the Entities
     * @see #stream(Integer)
     */
    @Nonnull
    default List<E> getAll(@Nonnull final Integer limit) throws Exception {
        // Only the limit is set. The start position is whatever the builder defaults to.
        var queryOptions = EntityQueryOptions
                .builder()
                .maxResults(limit)
                .build();
        return getAllByQueryOptions(queryOptions);
    }

    /**
     * Get limited number of Entities.
     *
     * @param offset the starting offset / position
     * @param limit  the maximum number of entities to retrieve
     * @return the Entities
     * @see #stream(Integer, Integer)
     */
    @Nonnull
    default List<E> getAll(@Nonnull final Integer offset, @Nonnull final Integer limit) throws Exception {
        // Offset and limit are passed through unchanged. For example, offset 20 and limit 10 ask
        // for the third page of 10.
        var queryOptions = EntityQueryOptions.builder()
                .startIndex(offset)
                .maxResults(limit)
                .build();
        return getAllByQueryOptions(queryOptions);
    }


    /**
     * Get the Entities that satisfies the given search criteria.
     *
     * @param criteria the search criteria
     * @return the Entities that satisfies the given search criteria
     * @see #streamByCriteria(Criteria)
     */
    @Nonnull
    default List<E> getAllByCriteria(@Nonnull final Criteria criteria) throws Exception {
        // No limit is set, so every matching Entity is returned.
        var queryOptions = EntityQueryOptions.builder()
                .criteria(criteria)
                .build();
        return getAllByQueryOptions(queryOptions);
    }

    /**
     * Get limited number of Entities based on the search criteria and sorting column.
     *
     * @param limit                 the maximum number of entities to retrieve
     * @param sortColumnSupplier    function to provide sorting column
     * @param searchCriteriaSupplier function to provide search criteria
     * @return the Entities that satisfies the given search criteria
     * @deprecated Use {@link #getAllByQueryOptions(EntityQueryOptions)} instead of this method.
     * @see #getAllByQueryOptions(EntityQueryOptions)
     */
    @Deprecated
    @Nonnull
    default List<E> getAll(@Nonnull final Integer limit, @Nonnull final Supplier<SortColumn> sortColumnSupplier,
                           @Nonnull final Supplier<Criteria> searchCriteriaSupplier) throws Exception {
        // Both suppliers are called before the query is built, criteria first. Set.of throws if
        // the sort column supplier returns null.
        var queryOptions = EntityQueryOptions.builder()
                .criteria(searchCriteriaSupplier.get())
                .sortColumns(Set.of(sortColumnSupplier.get()))
                .maxResults(limit)
                .build();
        // Exactly one sort column is used. To sort by several columns, build EntityQueryOptions
        // directly.
        return getAllByQueryOptions(queryOptions);
    }

    /**
     * Get the Entities that satisfies the search criteria.
     *
     * @param supplier the function to provide search criteria
     * @return the Entities that satisfies the given search criteria
     * @see #streamByCriteria(Criteria)
     * @deprecated Use {@link #getAllByCriteria(Criteria)} instead of this method.
     */
    @Deprecated
    @Nonnull
    default List<E> getAll(@Nonnull final Supplier<Criteria> supplier) throws Exception {
        return getAllByCriteria(supplier.get());
    }

    /**
     * Get the first Entity that satisfies the given query options. If the Entity is not available, throws an exception.
     *
     * @param queryOptions the query options.
     * @return the first Entity that satisfies the given query options
     * @throws Exception error code :{@link EntityErrorCodes#ENTITY_IS_NOT_PRESENT}
     * @see #streamByQueryOptions(EntityQueryOptions)
     * @see #getAllByQueryOptions(EntityQueryOptions)
     */
    @Nonnull
    default E getFirstByQueryOptions(@Nonnull final EntityQueryOptions queryOptions) throws Exception {
        // Unlike getByCriteria, this does not cap the result at one row. Every match is loaded and
        // all but the first are dropped. Set maxResults(1) on the options to avoid that.
        return getAllByQueryOptions(queryOptions).stream().findFirst()
                .orElseThrow(() -> EntityErrorCodes.ENTITY_IS_NOT_PRESENT.getError("Entity is not present."));
    }

    /**
     * Get the Entities that satisfies the given query options.
     *
     * @param queryOptions the query options
     * @return the Entities that satisfies the given query options
     * @see #streamByQueryOptions(EntityQueryOptions)
     */
    @Nonnull
    default List<E> getAllByQueryOptions(@Nonnull final EntityQueryOptions queryOptions) throws Exception {
        // Collects the whole stream into a list, so every matching Entity is held in memory at
        // once.
        return streamByQueryOptions(queryOptions).collect(Collectors.toList());
    }

    /**
     * Stream limited number of Entities.
     *
     * @param limit the maximum number of entities to retrieve
     * @return the Entities
     * @see #getAll(Integer)
     */
    @Nonnull
    default Stream<E> stream(@Nonnull final Integer limit) throws Exception {
        var queryOptions = EntityQueryOptions.builder()
                .maxResults(limit)
                .build();
        // Same query as getAll(Integer), but returned as a stream instead of a list.
        return streamByQueryOptions(queryOptions);
    }

    /**
     * Stream limited number of Entities starting at the given offset.
     *
     * @param offset      start position to retrieve the Entities from table.
     * @param maxResultsCount maximum number of Entities to be retrieved.
     * @return the Entities.
     */
    @Nonnull
    default Stream<E> stream(@Nonnull final Integer offset, @Nonnull final Integer maxResultsCount) throws Exception {
        var queryOptions = EntityQueryOptions.builder()
                .startIndex(offset)
                .maxResults(maxResultsCount)
                .build();
        // Same query as getAll(Integer, Integer), but returned as a stream.
        return streamByQueryOptions(queryOptions);
    }

    /**
     * No limit is set, so the stream covers every Entity matching the criteria.
     */
    @Nonnull
    default Stream<E> streamByCriteria(@Nonnull final Criteria criteria) throws Exception {
        var queryOptions = EntityQueryOptions.builder()
                .criteria(criteria)
                .build();
        return streamByQueryOptions(queryOptions);
    }

    /**
     * Stream the Entities based on the given query options.
     *
     * @param queryOptions the query options.
     * @return the Entities.
     * @see #getAllByQueryOptions(EntityQueryOptions)
     * @see #getFirstByQueryOptions(EntityQueryOptions)
     */
    @Nonnull
    Stream<E> streamByQueryOptions(@Nonnull final EntityQueryOptions queryOptions) throws Exception;

    /**
     * @deprecated Use {@link #customSelect(ThrowableConsumer)} instead of this method.
     */
    @Deprecated
    @Nonnull
    default DataObject customGet(@Nonnull ThrowableConsumer<SelectQuery> consumer) throws Exception {
        // Pure delegation, so both methods behave identically.
        return customSelect(consumer);
    }

    /**
     * Performs custom select operation on the entity and returns the {@link DataObject}.
     * The following example returns all 'Books':
     * <pre>{@code
     * // Bind the Entity with its Select Query
     * SelectQuery selectQuery = new SelectQuery(ENTITY_NAME.getRawLiteral());
     * // Add the required columns
     * selectQuery.addSelectColumn(new Column(ENTITY_NAME.getRawLiteral(), ENTITY_NAME.name_column().getRawLiteral()));
     * selectQuery.addSelectColumn(new Column(ENTITY_NAME.getRawLiteral(), ENTITY_NAME.edition_column().getRawLiteral()));
     * // Get the DataObject for the custom select operation
     * DataObject dataObject = bookDAO.customGet(SelectBuilder.useSelectQuery(selectQuery));
     * // Process the DataObject
     * dataObject.getRows(ENTITY_NAME.getRawLiteral())
     * }</pre>
     *
     * @param consumer the consumer to use the {@link SelectQuery}.
     * @return the {@link DataObject}.
     */
    @Nonnull
    DataObject customSelect(@Nonnull ThrowableConsumer<SelectQuery> consumer) throws Exception;

    /**
     * Performs custom select operation on the entity and passes the results to the callback.
     *
     * @param patternConsumer the consumer to use the {@link SelectQuery}.
     * @param callback the consumer to process the results from {@link DataSet}.
     */
    void executeCustomSelect(@Nonnull final ThrowableConsumer<SelectQuery> patternConsumer,
                             @Nonnull final ThrowableConsumer<DataSet> callback) throws Exception;

    /**
     * Checks whether an entity is present for the given search criteria.
     * <p>
     * <b>Note:</b> Use {@link #isExists(Criteria)} instead of this method.
     *
     * @param supplier the function to provide search criteria
     * @return if the Entity is present for the given search criteria
     * @see #isExists(Criteria)
     */
    @Deprecated
    default boolean isExists(@Nonnull final Supplier<Criteria> supplier) throws Exception {
        // The supplier is called once, right away.
        return isExists(supplier.get());
    }

    /**
     * Checks whether an entity is present for the given search criteria.
     *
     * @param criteria the search criteria
     * @see #getByCriteria(Criteria)
     * @return if the Entity is present for the given search criteria
     */
    default boolean isExists(@Nonnull final Criteria criteria) throws Exception {
        // Goes through getByCriteria, which fetches at most one row, instead of counting all
        // matches.
        return getByCriteria(criteria).isPresent();
    }

    /**
     * Retrieves the count of the entities present in the table.
     *
     * @return the count of entities present in the table
     */
    int getCount() throws Exception;


    /**
     * Get the {@link EntityManagerType}.
     *
     * @return the EntityManagerType
     */
    @Nonnull
    EntityManagerType getType();
}
