package com.zoho.onprem.fw.entity.query;

import com.zoho.onprem.fw.entity.Entity;

import javax.annotation.Nonnull;

/**
 * An interface to provide a limit operation on an entity object.
 *
 * @param <ID> The ID type of the entity
 * @param <E> The Entity Type
 */
public interface LimitClause<ID, E extends Entity<ID>> extends QueryExecutor<ID, E> {

  /**
   * Limits the number of results fetched
   *
   * @param limit The limit of the number of results
   * @return An object of type {@link QueryExecutor}
   */
  @Nonnull
  QueryExecutor<ID, E> limit(int limit);

}
