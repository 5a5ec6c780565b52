package com.zoho.onprem.fw.entity.query;

import com.adventnet.ds.query.Criteria;
import com.zoho.onprem.fw.entity.Entity;

import javax.annotation.Nonnull;

/**
 * An interface to provide a where operation on an entity object.
 *
 * @param <ID> The ID type of the entity
 * @param <E> The Entity Type
 */
public interface WhereClause<ID, E extends Entity<ID>> extends OrderByClause<ID, E> {
  /**
   * Filters the data according to search
   *
   * @param criteria The {@link Criteria} to be searched
   * @return An object of type {@link OrderByClause}
   */
  @Nonnull
  OrderByClause<ID, E> criteria(@Nonnull Criteria criteria);
}
