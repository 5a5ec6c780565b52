package com.zoho.onprem.fw.entity.query;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.functions.ThrowableConsumer;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * Any model query must be terminated with an executor.
 * <p>
 * This provides methods to execute the query and obtain the corresponding entity objects.
 *
 * @param <ID> The ID type of the entity
 * @param <E>  The Entity Type
 */
public interface QueryExecutor<ID, E extends Entity<ID>> {

  /**
   * Fetches all the results in single shot and collect them in a List
   * @return List of the results that match the criteria present in the query
   *         Examples
   *         List<E> entities = ModelQuery.createInstance(entityRetrieverInstance).criteria(criteria).fetch()
   */
  @Nonnull
  default List<E> fetch() throws Exception {
    // Goes through stream(), so the same query-parameter check applies, and every matching entity
    // is held in the list at once.
    return stream().collect(Collectors.toList());
  }

  /**
   * Fetches all the results that match the criteria as a stream.
   * Examples
   * Stream<E> entityStream = ModelQuery.createInstance(entityRetrieverInstance).criteria(criteria).stream()
   */
  @Nonnull
  Stream<E> stream() throws Exception;

  /**
   * Fetches all the results in batches of 500 default.
   *
   * @param function The function to be applied to the results fetched in batches
   *                 Examples
   *                 ModelQuery.createInstance(entityRetrieverInstance).criteria(criteria).readBatch((E e) -> ...)
   */
  default void readBatch(@Nonnull ThrowableConsumer<E> function) throws Exception {
    // 500 is the default batch size; readBatch(int, ...) does the actual batching.
    readBatch(500, function);
  }

  /**
   * Fetches all the results in the batches of provided size.
   *
   * @param batchSize The size of the batch
   * @param function  The function to be applied to the results fetched in batches
   *                  Examples
   *                  ModelQuery.createInstance(entityRetrieverInstance).criteria(criteria).readBatch(100, (E e) -> ...)
   */
  void readBatch(int batchSize, @Nonnull ThrowableConsumer<E> function) throws Exception;
}
