package com.zoho.onprem.fw.entity.query;

import com.adventnet.ds.query.Join;
import com.zoho.onprem.fw.entity.Entity;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * An interface to provide a join operation on an entity object.
 *
 * @param <ID> The ID type of the entity
 * @param <E> The Entity Type
 */
public interface JoinClause<ID, E extends Entity<ID>> extends WhereClause<ID, E> {

  /**
   * Joins another entity to the existing entity
   * Examples
   * INNER JOIN
   * LEFT JOIN
   * RIGHT JOIN
   *
   * @param join The {@link Join} to be used.
   * @return An object of type {@link JoinClause}
   */
  @Nonnull
  JoinClause<ID, E> join(@Nonnull Join join);

  /**
   * Appends each join in list order, like calling join once per element; an empty list adds
   * nothing.
   */
  @Nonnull
  JoinClause<ID, E> joins(@Nonnull List<Join> joins);

}
