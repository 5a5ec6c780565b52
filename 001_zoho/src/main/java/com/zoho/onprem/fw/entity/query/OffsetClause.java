package com.zoho.onprem.fw.entity.query;

import com.zoho.onprem.fw.entity.Entity;

import javax.annotation.Nonnull;

/**
 * An interface to provide a offset operation on an entity object.
 *
 * @param <ID> The ID type of the entity
 * @param <E> The Entity Type
 */
public interface OffsetClause<ID, E extends Entity<ID>> extends LimitClause<ID, E> {
  /**
   * Skips the first n results
   *
   * @param offset The size of skip
   * @return An object of type {@link LimitClause}
   */
  @Nonnull
  LimitClause<ID, E> offset(int offset);
}
