package com.zoho.onprem.fw.entity.query;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.EntityQueryOptions;
import com.zoho.onprem.fw.entity.bulk.BulkReadOptions;
import com.zoho.onprem.fw.functions.ThrowableConsumer;

import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * Backs ModelQuery: stream() and fetch() call stream here, and readBatch arrives wrapped in
 * BulkReadOptions with the batch size. When called through ModelQueryImpl.stream(), the options
 * always have criteria, or maxResults set to a value other than Integer.MAX_VALUE. readBatch gets
 * no such check, so implementations may see options with neither.
 */
public interface EntityRetriever<ID, E extends Entity<ID>> {

  /**
   * Gets all the entity objects based on the search criteria mentioned in {@link EntityQueryOptions} as a stream. The default function which
   * collects the object to a list may be used for convenience if all the objects fetched should be collected to a list in a single batch.
   * </p>
   * However if there is a possibility of the number of objects fetched from the database being large, using stream() is recommended so that the
   * objects may be processed in batches or one by one without collecting them which is memory intensive.
   *
   *
   * @param queryOptions      Contains the criteria for searching for the entities.
   * @return  A Stream of all the entity objects matching the criteria specified by queryOptions
   *
   * @throws  Exception
   *
   */

  /* Implementation Suggestion: The best approach would be to iterate through the query result set. Process and collect the entity objects
  * as batches and return them using a stream */

  @Nonnull
  Stream<E> stream(@Nonnull EntityQueryOptions queryOptions) throws Exception;

  /**
   * Processes all entity objects matching the criteria specified in {@link EntityQueryOptions} in batches of batch size specified
   * by batchSize. This is more memory efficient for dealing with large result sets as the entity objects are processed in batches
   * and discarded instead of storing the entire result set in the memory at once and then processing the result set.
   * <p>
   * However, stream should be used if the same batch must be processed multiple times for some reason.
   * </p>
   *
   * @param bulkReadOptions   A collection with all the parameters which must be satisfied by the entity objects to be fetched from the
   *                          database.
   * @param  batchConsumer  A function that is applied to the entity objects fetched from the database
   *
   * @throws  Exception
   */

  /* Implementation Suggestion: Same approach as {link EntityRetriever.stream()} to fetch and process the list of entity objects using the
  * provided batchConsumer. */

  void readBatch(@Nonnull BulkReadOptions bulkReadOptions, @Nonnull ThrowableConsumer<E> batchConsumer) throws Exception;
}
