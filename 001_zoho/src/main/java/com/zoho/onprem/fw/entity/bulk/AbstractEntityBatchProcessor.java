package com.zoho.onprem.fw.entity.bulk;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityQueryOptions;
import com.zoho.onprem.fw.entity.handler.BulkDeleteHandler;
import com.zoho.onprem.fw.entity.handler.BulkSaveHandler;
import com.zoho.onprem.fw.entity.handler.BulkUpdateHandler;
import com.zoho.onprem.fw.entity.handler.BulkUpsertHandler;
import com.zoho.onprem.fw.functions.ThrowableBiConsumer;
import com.zoho.onprem.fw.functions.ThrowableConsumer;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Abstract implementation of the {@link EntityBatchProcessor} interface that provides
 * the core functionality for batch processing entities.
 *
 * <p>This class handles the common logic for batch operations like save, update,
 * upsert, and delete by providing a template method that's used by all operations.
 * Concrete implementations only need to provide the specific entity manager to use.</p>
 *
 * @param <ID> the type of the entity identifier
 * @param <E> the type of the entity
 */
public abstract class AbstractEntityBatchProcessor<ID, E extends Entity<ID>> implements EntityBatchProcessor<ID, E> {

    /**
     * Logger for the AbstractEntityBatchProcessor class.
     */
    private static final Logger LOGGER = Logger.getLogger(AbstractEntityBatchProcessor.class.getName());

    /**
     * Template method that processes items in batches.
     *
     * <p>This method divides the input items into batches of the size specified in the options
     * and processes each batch using the provided executor function. It also handles logging
     * and exception handling for each batch.</p>
     *
     * @param <I> the type of items to process
     * @param <H> the type of handler to use
     * @param opName the name of the operation for logging
     * @param items the items to process
     * @param options the options for the operation
     * @param handler the handler to use for processing
     * @param executor the function to use for processing each batch
     * @throws Exception if an uncaught exception occurs during processing
     */
    private <I, H> void executeInBatches(
            @Nonnull String opName,
            @Nonnull List<I> items,
            @Nonnull AbstractBulkOptions options,
            @Nonnull H handler,
            @Nonnull ThrowableBiConsumer<List<I>, H> executor) throws Exception {

        // An empty list returns before the transactional executor is touched, so no transaction is
        // opened and the entity manager is never asked for.
        if (items.isEmpty()) {
            LOGGER.log(Level.FINE, "Skipping bulk {0} - empty input", opName);
            return;
        }

        // This value is used as the loop step below, so it sets how many items each call to the
        // entity manager receives.
        final int batchSize = options.getBatchSize();
        LOGGER.log(Level.FINE, "Processing bulk {0} of {1} items in batches of {2}",
                new Object[]{opName, items.size(), batchSize});

        // Process all batches in a single transaction using a lambda
        options.getExecutor().withTransaction(() -> {
            // Process items in batches
            for (int start = 0; start < items.size(); start += batchSize) {
                // subList is a view on items, not a copy. With 1200 items and a batch size of 500,
                // the batches are [0,500), [500,1000) and [1000,1200); Math.min cuts the last one
                // short.
                final List<I> batch = items.subList(start, Math.min(start + batchSize, items.size()));
                try {
                    LOGGER.log(Level.FINE, "Processing batch starting at index {0} with {1} items",
                            new Object[]{start, batch.size()});

                    // Every batch runs inside the one withTransaction call, so all batches share
                    // the same executor scope instead of getting one scope each.
                    executor.accept(batch, handler);

                    LOGGER.log(Level.FINE, "Completed batch starting at index {0}", start);
                } catch (Exception ex) {
                    // The batch is logged before the error handler runs, so a failure is recorded
                    // even when the handler swallows it. If the handler returns normally, the loop
                    // moves on to the next batch.
                    LOGGER.log(Level.SEVERE, "Error during bulk " + opName + " for batch starting at index " + start, ex);
                    // The handler determines if the exception should be propagated
                    options.getErrorHandler().handleError(ex);
                }
            }
        });

        // This is reached only if no batch's exception was rethrown by the error handler.
        LOGGER.log(Level.FINE, "Completed bulk {0} of {1} items",
                new Object[]{opName, items.size()});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bulkSave(@Nonnull List<E> entities, @Nonnull BulkSaveOptions<ID, E> options) throws Exception {
        final BulkSaveHandler<ID, E> handler = options.getHandler();
        // withEntityManager is called once per batch, not once per operation.
        executeInBatches("SAVE", entities, options, handler,
                (batch, h) -> withEntityManager(entityManager -> entityManager.saveAll(batch, h)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bulkUpdate(@Nonnull List<E> entities, @Nonnull BulkUpdateOptions<ID> options) throws Exception {
        final BulkUpdateHandler<ID> handler = options.getHandler();
        executeInBatches("UPDATE", entities, options, handler,
                (batch, h) -> withEntityManager(entityManager -> entityManager.updateAll(batch, h)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bulkUpsert(@Nonnull List<E> entities, @Nonnull BulkUpsertOptions<ID, E> options) throws Exception {
        final BulkUpsertHandler<ID, E> handler = options.getHandler();
        executeInBatches("UPSERT", entities, options, handler,
                (batch, h) -> withEntityManager(entityManager -> entityManager.upsertAll(batch, h)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bulkDelete(@Nonnull List<ID> ids, @Nonnull BulkDeleteOptions<ID, E> options) throws Exception {
        final BulkDeleteHandler<ID> handler = options.getHandler();
        executeInBatches("DELETE", ids, options, handler,
                (batch, h) -> {
                    // Convert the batch to a Set before passing it to deleteAll
                    Set<ID> idSet = new HashSet<>(batch);
                    // The set drops duplicate ids within a batch, so deleteAll may receive fewer
                    // ids than the batch holds. Duplicates that fall in different batches are
                    // still sent twice.
                    withEntityManager(entityManager -> entityManager.deleteAll(idSet, handler));
                });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bulkRead(@Nonnull BulkReadOptions options, @Nonnull ThrowableConsumer<E> consumer) throws Exception {
        final EntityQueryOptions originalOptions = options.getEntityQueryOptions();
        // The window fields are written to this clone, not to the options object the caller passed
        // in.
        EntityQueryOptions queryOptions = originalOptions.clone();
        // The overall cap on how many rows to read. If it is zero or less, the loop never runs and
        // the consumer is never called. Without a cap every row is read, until a window comes back
        // short.
        int expectedLimit = queryOptions.getMaxResults() == null ? Integer.MAX_VALUE : queryOptions.getMaxResults();
        // The caller's start index is the offset that every window is placed after.
        Integer startIndex = queryOptions.getStartIndex();
        final int offset = startIndex == null ? 0 : startIndex;
        
        // Process items in batches until the expected limit has been read
        for (int start = 0; start < expectedLimit;) {
            int r = expectedLimit - start;
            // The last window shrinks to whatever is left. With a max of 1200 and a batch size of
            // 500, the windows are (0,500), (500,500) and (1000,200).
            int limit = r < options.getBatchSize() ? r : options.getBatchSize();
           // Set the current batch window
            queryOptions.setStartIndex(offset + start);
            queryOptions.setMaxResults(limit);
            // Reads are not wrapped in the transactional executor, and their errors skip the error
            // handler and go straight to the caller.
            AtomicInteger read = new AtomicInteger();
            withEntityManager(entityManager -> {
                entityManager.streamByQueryOptions(queryOptions)
                .forEach(e -> CodeBlockExecutor.runAsUnchecked(()->{ read.incrementAndGet(); consumer.accept(e); }));
            });
            // The loop advances by the requested window size, not by how many rows came back, so
            // it never goes past expectedLimit; a short window means there is nothing more.
            start+=limit;
            if (read.get() < limit) {
                break;
            }
        }
        
    }

    /**
     * Template method that must be implemented by subclasses to provide access to an entity manager.
     *
     * <p>This method is called by all bulk operation methods to obtain an entity manager
     * for performing the actual database operations. The implementation should ensure
     * that the provided consumer function is called with a valid entity manager.</p>
     *
     * @param consumer the function to call with the entity manager
     * @throws Exception if an error occurs while accessing the entity manager
     */
    protected abstract void withEntityManager(@Nonnull ThrowableConsumer<EntityManager<ID, E>> consumer) throws Exception;
}
