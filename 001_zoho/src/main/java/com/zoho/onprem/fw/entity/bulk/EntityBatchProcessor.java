package com.zoho.onprem.fw.entity.bulk;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.functions.ThrowableConsumer;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Interface for batch processing of entities using the entity framework.
 *
 * <p>This interface defines methods for performing bulk operations on entities,
 * such as saving, updating, upserting, and deleting multiple entities at once.
 * It also provides a method for reading multiple entities in a streaming fashion.</p>
 *
 * <p>All methods include options parameters that allow for configuring the behavior
 * of the operations, such as batch size, error handling strategy, and handlers for
 * callbacks on success or error.</p>
 *
 * <p>The generic type parameters are:</p>
 * <ul>
 *   <li>{@code ID} - The type of the entity identifier</li>
 *   <li>{@code E} - The entity type that extends {@code Entity<ID>}</li>
 * </ul>
 */
public interface EntityBatchProcessor<ID, E extends Entity<ID>> {

    /**
     * Stores multiple entities in the datastore.
     *
     * <p>This is a convenience method that uses default options.</p>
     *
     * @param entities the entities to be saved
     * @throws Exception if an uncaught error occurs while saving the entities
     */
    default void bulkSave(@Nonnull List<E> entities) throws Exception {
        // The explicit type arguments are needed because Java does not infer them through the
        // chained build() call. Each call builds new options with a batch size of 500, the
        // rethrowing error handler, the default executor and a dummy handler.
        bulkSave(entities, BulkSaveOptions.<ID, E>builder().build());
    }

    /**
     * Stores multiple entities in the datastore with the specified options.
     *
     * @param entities the entities to be saved
     * @param options the options for the bulk save operation
     * @throws Exception if an uncaught error occurs while saving the entities
     */
    void bulkSave(@Nonnull List<E> entities, @Nonnull BulkSaveOptions<ID, E> options) throws Exception;

    /**
     * Updates multiple entities in the datastore.
     *
     * <p>This is a convenience method that uses default options.</p>
     *
     * @param entities the entities to be updated
     * @throws Exception if an uncaught error occurs while updating the entities
     */
    default void bulkUpdate(@Nonnull List<E> entities) throws Exception {
        // BulkUpdateOptions takes only the id type, so only ID is given here.
        bulkUpdate(entities, BulkUpdateOptions.<ID>builder().build());
    }

    /**
     * Updates multiple entities in the datastore with the specified options.
     *
     * @param entities the entities to be updated
     * @param options the options for the bulk update operation
     * @throws Exception if an uncaught error occurs while updating the entities
     */
    void bulkUpdate(@Nonnull List<E> entities, @Nonnull BulkUpdateOptions<ID> options) throws Exception;

    /**
     * Upserts (updates or inserts) multiple entities in the datastore.
     *
     * <p>This is a convenience method that uses default options.</p>
     *
     * @param entities the entities to be upserted
     * @throws Exception if an uncaught error occurs while upserting the entities
     */
    default void bulkUpsert(@Nonnull List<E> entities) throws Exception {
        // Same defaults as bulkSave: a batch size of 500, the rethrowing error handler, the
        // default executor and the dummy upsert handler.
        bulkUpsert(entities, BulkUpsertOptions.<ID, E>builder().build());
    }

    /**
     * Upserts (updates or inserts) multiple entities in the datastore with the specified options.
     *
     * @param entities the entities to be upserted
     * @param options the options for the bulk upsert operation
     * @throws Exception if an uncaught error occurs while upserting the entities
     */
    void bulkUpsert(@Nonnull List<E> entities, @Nonnull BulkUpsertOptions<ID, E> options) throws Exception;

    /**
     * Deletes multiple entities from the datastore by their identifiers.
     *
     * <p>This is a convenience method that uses default options.</p>
     *
     * @param ids the identifiers of the entities to be deleted
     * @throws Exception if an uncaught error occurs while deleting the entities
     */
    default void bulkDelete(@Nonnull List<ID> ids) throws Exception {
        // E is passed even though the delete handler only uses ID, because the two-argument
        // bulkDelete needs BulkDeleteOptions<ID, E>.
        bulkDelete(ids, BulkDeleteOptions.<ID, E>builder().build());
    }

    /**
     * Deletes multiple entities from the datastore by their identifiers with the specified options.
     *
     * @param ids the identifiers of the entities to be deleted
     * @param options the options for the bulk delete operation
     * @throws Exception if an uncaught error occurs while deleting the entities
     */
    void bulkDelete(@Nonnull List<ID> ids, @Nonnull BulkDeleteOptions<ID, E> options) throws Exception;

    /**
     * Reads multiple entities from the datastore and processes them with the provided consumer.
     *
     * <p>This method is designed for memory-efficient processing of large result sets,
     * as it processes entities one at a time using a streaming approach.</p>
     *
     * @param options the options for the bulk read operation, including query parameters
     * @param consumer a function that will be applied to each entity as it's read
     * @throws Exception if an uncaught error occurs while reading the entities
     */
    void bulkRead(@Nonnull BulkReadOptions options, @Nonnull ThrowableConsumer<E> consumer) throws Exception;

    /**
     * Creates a new instance of {@link EntityBatchProcessor} for the specified entity manager.
     *
     * <p>This factory method returns an implementation of the {@code EntityBatchProcessor} interface
     * that delegates all operations to the provided entity manager.</p>
     *
     * @param entityManager the entity manager to be used for batch processing
     * @param <ID> the type of the entity identifier
     * @param <E> the type of the entity
     * @return a new {@code EntityBatchProcessor} instance
     */
    static <ID, E extends Entity<ID>> EntityBatchProcessor<ID, E> create(@Nonnull EntityManager<ID, E> entityManager) {
        // The anonymous subclass supplies only withEntityManager. Batching, transactions, logging
        // and error handling all come from AbstractEntityBatchProcessor.
        return new AbstractEntityBatchProcessor<ID, E>() {
            @Override
            protected void withEntityManager(@Nonnull ThrowableConsumer<EntityManager<ID, E>> consumer) throws Exception {
                // Every batch and every read window is handed this same captured manager, and
                // nothing is opened or closed around the call.
                consumer.accept(entityManager);
            }
        };
    }
}
